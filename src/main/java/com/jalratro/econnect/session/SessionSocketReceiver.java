/*
 * Reads every bound session's socket on one daemon selector thread and turns the incoming bytes
 * into message frames for their sessions. bindSession registers the session's channel for reads,
 * with the session attached to the key. Each pass of run reads the ready channels into per-session
 * readers and queues the completed frames as tasks. After all keys are handled, it delivers the
 * tasks and then unbinds sessions whose channels failed or reached end of stream, all on this
 * thread.
 */
package com.jalratro.econnect.session;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

public class SessionSocketReceiver implements SessionReceivable, Runnable {
	private Thread thread;
	private int bufferSize = SessionSendable.DEFAULT_BUFFER_SIZE;
	private Selector selector;
	private boolean closed;

	private Hashtable<Session, SocketChannel> channels;
	/**
	 * A session has a reader only while it has partly read input: the reader is created on the
	 * first read and removed once empty, so the map's size is the job count.
	 */
	private Hashtable<Session, MessageFrameReadable> readers; // Session ->
															// MessageFrameReadable
	private ArrayList<Task> tasks;
	/**
	 * Sessions found dead during a pass, kept without duplicates and unbound at the end of that
	 * pass.
	 */
	private ArrayList<Session> closingSessions;

	public SessionSocketReceiver() throws IOException {
		this(SessionSendable.DEFAULT_BUFFER_SIZE);

		return;
	}

	public SessionSocketReceiver(int bufferSize) {
		this.thread = null;
		this.bufferSize = SessionSendable.DEFAULT_BUFFER_SIZE;
		this.selector = null;
		this.closed = false;

		this.channels = new Hashtable<Session, SocketChannel>(); // SocketChannel
		this.readers = new Hashtable<Session, MessageFrameReadable>();
		this.tasks = new ArrayList<Task>();
		this.closingSessions = new ArrayList<Session>();

		// Sizes outside 256 to 65536 bytes keep the default, so new SessionSocketReceiver(100)
		// reads with 8192-byte buffers.
		if ((bufferSize >= 256) && (bufferSize <= (64 * 1024))) {
			this.bufferSize = bufferSize;
		}

		try {
			this.selector = Selector.open();
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}

		this.thread = new Thread(this, "Receiver");
		this.thread.setDaemon(true);
		this.thread.start();

		return;
	}

	protected MessageFrameReadable createReader() {
		return new MessageFrameReader();
	}

	@SuppressWarnings("unused")
	@Override
	public void run() {
		int i;
		byte[] bytes;
		SelectionKey key;
		Session session;
		SocketChannel channel;
		MessageFrameReadable reader;
		int returnCode;

		ByteBuffer buffer = ByteBuffer.allocate(this.bufferSize);

		while (!this.closed) {
			Iterator<?> keysIt;
			try {
				this.selector.select();

				// Entering this monitor after select returns makes the loop wait while
				// bindSession, which wakes the selector and registers inside the same monitor,
				// finishes registering before select is called again.
				synchronized (this) {
					/*
					 * This is to avoid a deadlock between selector.select and
					 * bindSession methods.
					 */
				}

				keysIt = this.selector.selectedKeys().iterator();
			} catch (Throwable e) {
				this.closed = true;
				break;
			}

			while (keysIt.hasNext()) {
				key = (SelectionKey) keysIt.next();
				keysIt.remove();

				session = (Session) key.attachment();
				channel = (SocketChannel) key.channel();

				reader = this.readers.get(session);
				if (reader == null) {
					reader = this.createReader();
					this.readers.put(session, reader);
				}

				// Up to five reads per ready channel. A read that leaves room in the buffer means
				// the channel is drained for now and ends the loop early.
				for (buffer.clear(), i = 0; i < 5; i++) { // Reads at most 5
															// times from one
															// channel
					try {
						returnCode = channel.read(buffer);
					} catch (Throwable e) {
						returnCode = -1;
					}

					if (returnCode >= 0) {
						try {
							// A partial buffer is copied out up to its position, so a 3000-byte
							// read into 8192 bytes passes 3000 bytes. A full buffer passes its
							// whole array and is replaced by a new one rather than cleared, so the
							// array handed to the reader is not reused.
							boolean bufferFilled = buffer.remaining() <= 0;
							if (!bufferFilled) {
								bytes = new byte[buffer.position()];
								System
										.arraycopy(buffer.array(), 0,
												bytes, 0, bytes.length);
								reader.input(bytes);

								buffer.clear();
							} else {
								reader.input(buffer.array());

								buffer = ByteBuffer
										.allocate(this.bufferSize);
							}

							if (!bufferFilled) {
								break; // finish reading
							}
						} catch (Throwable e) {
							break;
						}
					} else {
						// Close abnormally
						this.readers.remove(session);
						// End of stream or a read exception lands here. The partial data is
						// dropped, and nulling reader skips the frame fetching below.
						reader = null;

						// The session is queued once and unbound only after this pass; its channel
						// is closed now.
						if (!this.closingSessions.contains(session)) {
							this.closingSessions.add(session);
						}

						try {
							channel.close();
						} catch (Throwable e) {
						}

						break; // Skip to the next channel.
					}
				}

				if (reader != null) {
					try {
						MessageFrame frame;
						// Drains every complete frame buffered so far. If fetch throws, the reader
						// is cleared so the next bytes start a new message, and the error is
						// printed with the session id and connect time.
						while ((frame = reader.fetch(session
								.getDataController())) != null) {
							this.tasks.add(new Task(session, frame));
						}
					} catch (Throwable e) {
						reader.clear(); // Clear reading state for a new
										// message
						System.out
								.println("["
										+ DateFormat.getInstance().format(
												new Date())
										+ "]"
										+ " "
										+ " Session: "
										+ session.sessionId
										+ "; "
										+ "Connected At: "
										+ DateFormat
												.getInstance()
												.format(
														session
																.getWhenConnected())
										+ "; "
										+ "Exception: " + e.getMessage());
					}

					try {
						// An empty reader is dropped, so getJobCount counts only sessions with
						// unfinished input.
						if (reader.isEmpty()) {
							this.readers.remove(session);
							reader = null;
						}
					} catch (Throwable e) {
					}
				}
			}

			// Frames are delivered in the order they were fetched, and an exception from one
			// frameReceived does not stop the rest.
			for (i = 0; i < this.tasks.size(); i++) {
				Task task = this.tasks.get(i);

				try {
					task.session.frameReceived(task.frame);
				} catch (Throwable e) {
				}
			}
			this.tasks.clear();

			for (Iterator<?> sessionIt = this.closingSessions.iterator(); sessionIt
					.hasNext();) {
				session = (Session) sessionIt.next();
				if (session != null) {
					try {
						session.unbindFromReceiver();
					} catch (Throwable e) {
					}
				}
			}
			this.closingSessions.clear();
		}

		return;
	}

	@Override
	public void bindSession(Session session) throws IOException {
		if (session.receiver != null) {
			session.receiver.unbindSession(session);
		}

		SocketChannel channel = (SocketChannel) session.getChannel()
				.getChannel();
		channel.configureBlocking(false);

		try {
			this.channels.put(session, channel);

			// wakeup comes before register so that a thread blocked in select returns. Holding the
			// monitor keeps the loop from selecting again until registration is done.
			synchronized (this) { // to avoid a deadlock
				this.selector.wakeup(); // force select method to return
				channel.register(this.selector, SelectionKey.OP_READ, session);
			}

			session.receiver = this;
		} catch (Throwable e) {
			this.channels.remove(session);

			if (e instanceof IOException) {
				throw (IOException) e;
			} else {
				throw new IOException(e.getMessage());
			}
		}

		return;
	}

	@Override
	public void unbindSession(Session session) {
		// First clear its reading state
		this.readers.remove(session);

		SocketChannel channel = this.channels.get(session);
		if (channel != null) {
			// Unregister
			try {
				if (channel.isOpen()) {
					// Registering with no interest set stops read events for the channel without
					// closing it.
					channel.register(this.selector, 0);
				}
			} catch (Throwable e) {
			}

			// Force select return.
			try {
				this.selector.wakeup();
			} catch (Throwable e) {
			}
		}

		this.channels.remove(session);
		session.receiver = null;

		return;
	}

	@Override
	public boolean isAlive() {
		return (this.thread != null) && this.thread.isAlive();
	}

	@Override
	public void close() {
		try {
			this.closed = true;
			this.selector.close();
		} catch (Throwable e) {
		}

		// Sessions are released only once the thread has stopped, which a closed selector makes it
		// do soon.
		try {
			// Joining is skipped when close runs on the receiver thread itself, which would
			// otherwise wait on itself.
			if (Thread.currentThread() != this.thread)
				this.thread.join();
		} catch (InterruptedException e) {
		}

		// Sessions are unbound only once the thread has stopped, so the loop cannot touch the maps
		// while they are cleared.
		if (!this.isAlive()) {
			Session[] sessions = this.channels.keySet().toArray(
					new Session[] {});
			for (Session session : sessions) {
				try {
					this.unbindSession(session);
				} catch (Throwable e) {
				}
			}

			this.channels.clear();
			this.readers.clear();
		}

		return;
	}

	@Override
	public int getSessionCount() {
		return this.channels.size();
	}

	@Override
	public int getJobCount() {
		return this.readers.size();
	}

	private class Task {
		private Session session;
		private MessageFrame frame;

		public Task(Session session, MessageFrame frame) {
			this.session = session;
			this.frame = frame;

			return;
		}
	}

}
