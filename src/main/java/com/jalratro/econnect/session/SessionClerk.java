/*
 * Runs a Runnable for a job on a pooled daemon thread, optionally gated by a BusinessHall that
 * admits or queues clerks and is told whether the session is an administrator. launch stores the
 * owner and delegate, then starts or wakes the engine when the hall admits it. The Engine loop
 * runs the delegate, leaves the hall and reports clerkDone. It then waits on the clerk for the
 * next launch, hands its thread straight to the next queued clerk that has no engine, or exits.
 * close and kill set stopped and notify the waiting engine; kill also gives the clerk up from the
 * hall or interrupts its thread.
 */
package com.jalratro.econnect.session;

import com.jalratro.econnect.job.InterruptableJobMonitor;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.BusinessHall;

/**
 * <p>
 * Title: SessionClerk
 * </p>
 * <p>
 * Description: The delegate code executed in current Clerk thread
 * </p>
 *
 */
public class SessionClerk {
    // 接待大厅
    private BusinessHall<SessionClerk> businessHall;
    // 拥有该代理的Session对象
    private JobContainable owner;
    // 代理内容
    private Runnable runnable;
    // 空闲标识
    private boolean idle = true;
    // 停止标识
    private boolean stopped = false;
    // 引擎
    private Engine engine = null;

    /**
     * 构造函数, 无接待大厅
     */
    public SessionClerk() {
        this(null);
    }

    /**
     * 构造函数, 带接待大厅
     * 
     * @param hall
     *            接待大厅
     */
    public SessionClerk(
            BusinessHall<SessionClerk> hall) {
        businessHall = hall;
    }

    /**
     * 获取该代理的引擎线程
     * 
     * @return 该代理的引擎线程
     */
    public Thread getThread() {
        // Needs an attached engine: engine is null before the first activation and after the
        // engine leaves this clerk.
        return engine.thread;
    }

    /**
     * (重新)打开该Clerk, 供回收池使用. 注意: this 对象必须是同步的
     */
    public synchronized void clear() {
        // Only owner and delegate are reset; the engine, idle and stopped are kept, so a pooled
        // clerk keeps its parked thread for the next launch.
        owner = null;
        runnable = null;
    }

    /**
     * 启动该代理的委托执行内容
     * 
     * @param session
     *            Job 的所有者
     * @param delegate
     *            委托内容
     * @throws Exception
     */
    public synchronized void launch(JobContainable session, Runnable delegate) throws Exception {
        owner = session;
        runnable = delegate;
        stopped = false;

        // When arrive returns false the clerk stays queued and nothing starts here; it is
        // activated later by whoever leaves the hall and gets it from next(true). On a failed
        // activation the hall slot is released, and a non-Exception Throwable is wrapped.
        if (businessHall == null || businessHall.arrive(this, session != null && session.isAdministrator())) {
            try {
                activate();
            } catch (Throwable e) {
                if (businessHall != null) {
                    businessHall.leave(this);
                }

                if (e instanceof Exception) {
                    throw (Exception) e;
                }

                throw new Exception(e);
            }
        }
    }

    /**
     * 启动该代理
     */
    private synchronized void activate() {
        // An engine thread parked in wait() on this clerk is woken if still alive; otherwise a new
        // Engine with its own thread is started.
        if (engine == null || engine.thread == null || !engine.thread.isAlive()) {
            engine = new Engine(this);

            engine.start();
        } else {
            notify();
        }
    }

    /**
     * 关闭
     * 
     * @param cancelCurrentDelegate
     *            是否取消当前任务
     */
    public synchronized void close(boolean cancelCurrentDelegate) {
        // A false argument never clears an earlier stop. The parked engine is woken only when
        // stopped, so it leaves its wait and ends its loop.
        stopped = stopped || cancelCurrentDelegate;

        if (stopped) {
            notify();
        }
    }

    /**
     * 终止引擎运行
     * 
     * @param cancelCurrentDelegate
     *            是否取消当前任务
     */
    public synchronized void kill(boolean cancelCurrentDelegate) {
        stopped = stopped || cancelCurrentDelegate;

        boolean done = false;

        if (businessHall != null) {
            done = businessHall.giveUp(this);
        }

        // When giveUp returns true, the owner is told at once with lastClerk true; otherwise the
        // engine thread is interrupted.
        if (done) {
            if (owner != null) {
                owner.clerkDone(this, true);
            }
        } else if (engine != null) {
            try {
                if (engine.thread != null && !engine.thread.isInterrupted()) {
                    engine.thread.interrupt();
                }
            } catch (Throwable t) {
                ;
            }
        }

        // Stop is forced whatever the argument. The hall slot is then freed, and the next queued
        // clerk, if any, is activated.
        stopped = true;
        notify();

        if (businessHall != null && businessHall.leave(this)) {
            SessionClerk clerk = businessHall.next(true);

            if (clerk != null) {
                clerk.activate();
            }
        }
    }

    /**
     * 检测引擎是否空闲
     * 
     * @return 空闲标识
     */
    public boolean isIdle() {
        return idle;
    }

    /**
     * 引擎内部类
     */
    private class Engine implements Runnable {
        // 当前引擎线程(可中断)
        private InterruptableThread thread;
        // 当前代理
        private SessionClerk currentClerk;

        /**
         * 构造函数
         * 
         * @param clerk
         *            代理
         */
        public Engine(SessionClerk clerk) {
            currentClerk = clerk;
            thread = new InterruptableThread(this, "Clerk");

            thread.setDaemon(true);
        }

        public void start() {
            thread.start();
        }

        public void run() {
            // Whether the owner has been told that this engine left the current clerk.
            boolean leftReported = false;

            try {
                thread.monitor = new InterruptableJobMonitor();

                JobContainable session = null;
                Runnable delegate = null;

                // One pass per delegate: the same thread may serve this clerk again after being
                // woken, or move to another clerk by the hand-off below.
                while (currentClerk != null && !currentClerk.stopped) {
                    currentClerk.idle = false;

                    session = currentClerk.owner;
                    delegate = currentClerk.runnable;

                    if (session != null) {
                        WaiterFactory.bindSession(session);
                    }

                    try {
                        delegate.run();
                    } catch (Throwable t) {
                        // A throwing delegate stops the clerk, and its Throwable goes to the
                        // owner's registerOrphanException.
                        currentClerk.stopped = true;

                        currentClerk.owner.registerOrphanException(t);
                    }

                    WaiterFactory.unbindSession();

                    InterruptableJobMonitor.deregister();
                    currentClerk.idle = true;

                    synchronized (currentClerk) {
                        // Clearing the flag before the wait below keeps an interrupt aimed at the
                        // finished delegate from ending the next wait at once.
                        Thread.interrupted(); // Clean interrupted flag

                        SessionClerk clerk = null;

                        if (currentClerk.businessHall != null && currentClerk.businessHall.leave(currentClerk)) {
                            clerk = currentClerk.businessHall.next(true);
                        }

                        JobContainable job = currentClerk.owner;

                        // A clerk whose owner was cleared stops instead of parking.
                        if (job == null) {
                            currentClerk.stopped = true;
                        }

                        // 下一个代理没有引擎时, 由本引擎直接接手
                        boolean noPark = !currentClerk.stopped && clerk != null && clerk.engine == null;

                        // The engine detaches when the clerk stops or is handed off. clerkDone
                        // then gets true, and leftReported keeps the exit path from reporting
                        // again.
                        if (currentClerk.stopped || noPark) {
                            currentClerk.engine = null;
                        }

                        if (job != null) {
                            job.clerkDone(currentClerk, currentClerk.engine == null);
                            leftReported = currentClerk.engine == null;
                        }

                        // A queued clerk that already has its own engine is woken on that thread
                        // rather than taken over.
                        if (clerk != null && !noPark) {
                            clerk.activate();
                        }

                        // Parks until launch or close notifies this clerk; an interrupt during the
                        // wait stops the clerk and detaches the engine.
                        if (!currentClerk.stopped && currentClerk.engine != null) {
                            try {
                                currentClerk.wait();
                            } catch (InterruptedException e) {
                                currentClerk.stopped = true;

                                currentClerk.engine = null;
                            }
                        } else if (noPark) {
                            // The engine adopts the next clerk and loops to run its delegate
                            // without a new thread. leftReported is reset because that clerk's
                            // owner has not been told yet.
                            synchronized (clerk) {
                                clerk.engine = this;
                                currentClerk = clerk;
                                leftReported = false;
                            }
                        } else {
                            currentClerk.stopped = true;
                            currentClerk.engine = null;
                        }
                    }
                }
            } catch (Throwable t) {
                // Any error ends the loop without a trace; the exit path below still runs.
                ;
            }

            // Exit path, including unexpected errors: free the hall slot, wake the next clerk, and
            // report final completion to the owner, unless the loop has told it already.
            if (currentClerk != null) {
                currentClerk.engine = null;

                if (currentClerk.businessHall != null && currentClerk.businessHall.leave(currentClerk)) {
                    SessionClerk clerk = currentClerk.businessHall.next(true);

                    if (clerk != null) {
                        clerk.activate();
                    }
                }

                JobContainable owner = currentClerk.owner;

                if (owner != null && !leftReported) {
                    owner.clerkDone(currentClerk, true);
                }

                currentClerk = null;
            }
        }
    }
}
