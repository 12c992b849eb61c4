/*
 * Receives frames with one thread per bound session, each blocking on its socket's input stream.
 * bindSession creates a Receiver, whose thread reads into a buffer, feeds a per-session reader and
 * passes each complete frame to the session in order. The shared closed flag ends every loop. End
 * of stream or a read error makes a thread unbind its session and close its socket.
 */
package com.jalratro.econnect.session;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class SessionTcpReceiver implements SessionReceivable {
	private int bufferSize = SessionSendable.DEFAULT_BUFFER_SIZE;
	private boolean closed;

	private Hashtable<Session, Receiver> receivers;

	public SessionTcpReceiver() throws IOException {
		this(SessionSendable.DEFAULT_BUFFER_SIZE);

		return;
	}

	public SessionTcpReceiver(int bufferSize) {
		this.bufferSize = SessionSendable.DEFAULT_BUFFER_SIZE;

		this.closed = false;
		this.receivers = new Hashtable<Session, Receiver>();

		// Sizes outside 256 to 65536 bytes keep the 8192-byte default.
		if ((bufferSize >= 256) && (bufferSize <= (64 * 1024))) {
			this.bufferSize = bufferSize;
		}

		return;
	}

	protected MessageFrameReadable createReader() {
		return new MessageFrameReader();
	}

	@Override
	public void bindSession(Session session) throws IOException {
		if (session.receiver != null) {
			session.receiver.unbindSession(session);
		}

		// Any previous receiver is unbound first; constructing the Receiver starts its reading
		// thread at once.
		this.receivers.put(session, new Receiver(session));
		session.receiver = this;

		return;
	}

	@Override
	public void unbindSession(Session session) {
		this.receivers.remove(session);
		session.receiver = null;
		session.unbindFromReceiver();

		return;
	}

	@Override
	public boolean isAlive() {
		return !this.closed;
	}

	@Override
	public void close() {
		try {
			this.closed = true;
		} catch (Throwable e) {
		}

		Session[] sessions = this.receivers.keySet().toArray(
				new Session[] {});
		for (Session session : sessions) {
			try {
				this.unbindSession(session);
			} catch (Throwable e) {
			}
		}

		this.receivers.clear();

		return;
	}

	@Override
	public int getSessionCount() {
		return this.receivers.size();
	}

	/**
	 * Counts sessions whose reader holds unfinished input, not bytes or frames.
	 */
	@Override
	public int getJobCount() {
		int jobCount = 0;

		Iterator<?> iter = this.receivers.values().iterator();
		while (iter.hasNext()) {
			Receiver receiver = (Receiver) iter.next();
			jobCount += (receiver.reader.isEmpty() ? 0 : 1);
		}

		return jobCount;
	}

	@SuppressWarnings("unused")
	private class Receiver implements Runnable {
		private Session session;
		private Socket socket;
		private MessageFrameReadable reader;
		private ArrayList<MessageFrame> frames;

		public Receiver(Session session) {
			this.reader = createReader();
			this.frames = new ArrayList<MessageFrame>();

			this.session = session;
			this.socket = (Socket) session.getChannel().getChannel();

			new Thread(this, "Receiver").start();

			return;
		}

		public void run() {
			int receivedSize = -1;
			byte[] buffer = new byte[bufferSize];

			MessageFrame frame;

			while (!closed) {
				try {
					receivedSize = this.socket.getInputStream().read(buffer);
				} catch (Throwable e) {
					receivedSize = -1;
				}

				if (receivedSize >= 0) {
					try {
						byte[] bytes = new byte[receivedSize];
						// A read that fills the buffer passes the whole array and allocates a new
						// one, so the array given to the reader is not overwritten. A shorter
						// read, such as 100 of 8192 bytes, passes a 100-byte copy.
						if (receivedSize == buffer.length) {
							this.reader.input(buffer);

							buffer = new byte[bufferSize];
						} else {
							System.arraycopy(buffer, 0, bytes, 0, bytes.length);
							this.reader.input(bytes);
						}
					} catch (Throwable e) {
						break;
					}

					// The order of frames must be correct.
					try {
						// Frames are collected first and then delivered on this thread. A fetch
						// error clears the reader so the next bytes begin a new message.
						while ((frame = this.reader.fetch(this.session
								.getDataController())) != null) {
							this.frames.add(frame);
						}
					} catch (Throwable e) {
						this.reader.clear(); // Clear reading state for a new
												// message
					}

					for (int i = 0; i < this.frames.size(); i++) {
						frame = this.frames.get(i);

						try {
							this.session.frameReceived(frame);
						} catch (Throwable e) {
						}
					}
					this.frames.clear();

				} else {
					// End of stream or a read error unbinds the session from its receiver and
					// closes the socket, which ends this thread.
					this.session.unbindFromReceiver();
					this.reader = null;

					try {
						this.socket.close();
					} catch (Throwable e) {
					}

					break;
				}
			}

			return;
		}

	}

}
