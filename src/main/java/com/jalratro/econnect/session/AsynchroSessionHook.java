package com.jalratro.econnect.session;

import com.jalratro.econnect.job.InterruptableJobMonitor;
import com.jalratro.econnect.util.BusinessHall;

/**
 * <p>
 * AsynchroSessionHook 是异步作业挂钩. 请求在 InterruptableThread 中执行; 挂接了
 * BusinessHall 时按其排队顺序执行. 其他线程可能同时引用它, 因此对它的访问须同步化.
 * </p>
 * 
 * 
 */
public class AsynchroSessionHook extends SessionHook {

	/**
	 * Business hall.
	 */
	private BusinessHall<AsynchroSessionHook> hall;

	/**
	 * Job containable.
	 */
	private JobContainable containable;

	/**
	 * Hookable.
	 */
	private SessionHookable hookable;

	/**
	 * Idle state.
	 */
	private boolean idle = true;

	/**
	 * Closed state.
	 */
	private boolean closed = false;

	/**
	 * Engine.
	 */
	private Engine engine = null;

	/**
	 * Constructor. 创建一个不挂接网点的 AsynchroSessionHook.
	 */
	public AsynchroSessionHook() {
		this(null);
	}

	/**
	 * Constructor. 创建一个挂接到给定网点的 AsynchroSessionHook.
	 * 
	 * @param hall
	 *            Business hall.
	 */
	public AsynchroSessionHook(BusinessHall<AsynchroSessionHook> hall) {
		this.hall = hall;
	}

	/**
	 * Prepare hook. 为使用 Hook 作准备。
	 * 
	 * @param containable
	 *            Job containable.
	 * @param hookable
	 *            Hookable.
	 * @param frameRequest
	 *            Request frame.
	 */
	public synchronized void prepare(JobContainable containable,
			SessionHookable hookable, MessageFrame frameRequest) {
		this.containable = containable;
		this.hookable = hookable;
		this.frameRequest = frameRequest;

		frameReply = null;
	}

	/**
	 * Close Hook.
	 * 
	 * @param stop
	 *            Closing flag.
	 */
	public synchronized void close(boolean stop) {
		/*
		 * Pull down closed flag.
		 */
		closed = closed || stop;

		if (closed) {
			// Wakes an engine parked in wait on this hook so it sees closed and ends.
			notify();
		}
	}

	/**
	 * Kill Hook. 若在排队则放弃排队, 否则中断引擎线程.
	 * 
	 * @param stop
	 *            Closing flag.
	 */
	public synchronized void kill(boolean stop) {
		/*
		 * Pull down closed flag.
		 */
		closed = closed || stop;

		/*
		 * Give up if queueing.
		 */
		boolean actionTaken = false;
		if (hall != null) {
			// True when the hook was still queued in the hall. Such a hook has no engine at work,
			// so the containable is told here.
			actionTaken = hall.giveUp(this);
		}
		if (actionTaken) {
			/*
			 * Kill a queueing hook.
			 */
			if (containable != null) {
				containable.hookDone(this, closed);
			}
		} else {
			// Otherwise the request may be running; interrupting its engine thread asks it to
			// stop.
			if (engine != null) {
				try {
					if (engine.thread != null && !engine.thread.isInterrupted()) {
						/*
						 * Interrupt engine thread.
						 */
						engine.thread.interrupt();
					}
				} catch (Throwable throwable) {
				}
			}
		}

		// Closed from here on whatever stop was; stop only set the flag passed to hookDone above.
		closed = true;

		notify();

		// When leaving frees the hall's turn, the next queued hook is started, or its parked
		// engine is woken.
		if (hall != null && hall.leave(this)) {
			AsynchroSessionHook hook = hall.next(true);
			if (hook != null) {
				/*
				 * Woke up a engine back.
				 */
				hook.startEngine();
			}
		}
	}

	/**
	 * Launch hook.
	 * 
	 * @param frameReply
	 *            Reply frame.
	 * @exception Exception
	 *                Thrown when the engine cannot be started.
	 */
	public synchronized void launch(MessageFrame frameReply) throws Exception {
		this.frameReply = frameReply;
		closed = false;

		// Starts at once with no hall, or when arrive admits this hook first. Otherwise it waits
		// until a leaving hook starts its engine.
		if (hall == null || hall.arrive(this, containable != null ? containable
				.isAdministrator() : false)) {
			/*
			 * We are the first shift Hook.
			 */
			try {
				startEngine();
			} catch (Throwable throwable) {
				// Leaves the hall on failure, so the hook does not keep the turn and block the
				// queue.
				if (hall != null) {
					hall.leave(this);
				}
				if (throwable instanceof Exception) {
					throw (Exception) throwable;
				} else {
					throw new Exception(throwable);
				}
			}
		}
	}

	/**
	 * Start engine. 若引擎线程仍在运行则唤醒它, 否则新建引擎.
	 */
	private synchronized void startEngine() {
		// A live engine is parked in wait on this hook, so a notify resumes it instead of starting
		// a second thread.
		if (engine != null && engine.thread != null
				&& engine.thread.isAlive()) {
			notify();
		} else {
			engine = new Engine(this);
			engine.start();
		}
	}

	/**
	 * Returns engine thread.
	 * 
	 * @return Engine thread.
	 */
	public Thread getThread() {
		return engine == null ? null : engine.thread;
	}

	/**
	 * Clear references.
	 */
	public synchronized void clear() {
		containable = null;
		hookable = null;
		frameRequest = null;
		frameReply = null;
	}

	/**
	 * Returns idle state.
	 * 
	 * @return Idle state.
	 */
	public boolean isIdle() {
		return idle;
	}

	/**
	 * Engine. 在自己的线程中依次处理挂钩的请求.
	 * 
	 */
	private class Engine implements Runnable {
		/**
		 * Engine thread.
		 */
		private InterruptableThread thread;

		/**
		 * Current hook.
		 */
		private AsynchroSessionHook hook;

		/**
		 * Constructor.
		 * 
		 * @param hook
		 *            Hook.
		 */
		public Engine(AsynchroSessionHook hook) {
			this.hook = hook;

			thread = new InterruptableThread(this, "Hook");
			thread.setDaemon(true);
		}

		/**
		 * Start engine thread.
		 */
		public void start() {
			thread.start();
		}

		/**
		 * Run engine.
		 */
		public void run() {
			// Whether the containable has been told that this engine left the current hook.
			boolean leftReported = false;

			try {
				thread.monitor = new InterruptableJobMonitor();

				/*
				 * Do with a Hook until closed.
				 */
				while (hook != null && !hook.closed) {
					hook.idle = false;

					try {
						hook.hookable.process(hook.containable,
								hook.frameRequest, hook.frameReply);
					} catch (Throwable throwable) {
						// A failed request closes the hook, which ends this loop.
						hook.closed = true;

						/*
						 * Note that we have an orphan exception.
						 */
						hook.containable.registerOrphanException(throwable);
					}
					InterruptableJobMonitor.deregister();

					hook.idle = true;

					synchronized (hook) {
						/*
						 * Clear interrupted state.
						 */
						Thread.interrupted();

						AsynchroSessionHook hookNext = null;
						if (hook.hall != null && hook.hall.leave(hook)) {
							/*
							 * Take the next queued hook.
							 */
							hookNext = hook.hall
									.next(true);
						}

						JobContainable containable = hook.containable;
						if (containable == null) {
							hook.closed = true;
						}
						/*
						 * Whether this engine takes over the next hook.
						 */
						boolean turned = false;
						// The engine takes over the next hook only when that hook has no engine. A
						// hook with its own engine is woken instead.
						if (!hook.closed && hookNext != null
								&& hookNext.engine == null) {
							turned = true;
						}

						if (hook.closed || turned) {
							/*
							 * Detach engine from the hook.
							 */
							hook.engine = null;
						}

						if (containable != null) {
							// The second argument is true when the engine has left this hook.
							containable.hookDone(hook, hook.engine == null);
							leftReported = hook.engine == null;
						}

						containable = null;

						if (hookNext != null && !turned) {
							/*
							 * Woke up another engine back.
							 */
							hookNext.startEngine();
						}

						if (!hook.closed && hook.engine != null) {
							try {
								// Parks until launch, close or kill notifies this hook; an
								// interrupt here closes it.
								hook.wait();
							} catch (InterruptedException exception) {
								hook.closed = true;
								hook.engine = null;
							}
						} else if (turned) {
							synchronized (hookNext) {
								hookNext.engine = this;

								hook = hookNext;
								leftReported = false;
							}
						} else {
							hook.closed = true;
							hook.engine = null;
						}
					}
				}
			} catch (Throwable throwable) {
			}

			// Runs on every exit, including an escaped throwable: it detaches the engine, passes
			// the hall's turn and reports the hook once.
			if (hook != null) {
				hook.engine = null;

				AsynchroSessionHook hookNext = null;
				if (hook.hall != null && hook.hall.leave(hook)) {
					hookNext = hook.hall.next(true);
				}

				if (hookNext != null) {
					/*
					 * Woke up another back.
					 */
					hookNext.startEngine();
				}

				JobContainable containable = hook.containable;

				if (containable != null && !leftReported) {
					containable.hookDone(hook, true);
				}

				hook = null;
			}
		}
	}
}
