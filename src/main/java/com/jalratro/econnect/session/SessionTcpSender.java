/*
 * Sends frames with one thread per bound session, each writing to its socket's blocking output
 * stream. On the caller's thread, sendFrame wraps a frame, splits the bytes into chunks of at most
 * the buffer size, appends them to that session's queue and notifies its thread. That thread takes
 * chunks from the head of the queue in order and writes them. unbindSession and close stop the
 * threads through the per-sender stopped flag and the shared closed flag.
 */
package com.jalratro.econnect.session;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class SessionTcpSender implements SessionSendable {
	private int bufferSize = SessionSendable.DEFAULT_BUFFER_SIZE;
	private boolean closed;

	private Hashtable<Session, Sender> senders;
	private MessageFrameWritable writer;

	public SessionTcpSender() {
		this(SessionSendable.DEFAULT_BUFFER_SIZE);

		return;
	}

	public SessionTcpSender(int bufferSize) {
		this.bufferSize = SessionSendable.DEFAULT_BUFFER_SIZE;
		this.senders = new Hashtable<Session, Sender>();

		if ((bufferSize >= 256) && (bufferSize <= (64 * 1024))) {
			this.bufferSize = bufferSize;
		}

		this.writer = this.createWriter();

		return;
	}

	protected MessageFrameWritable createWriter() {
		return new MessageFrameWriter();
	}

	@Override
	public void bindSession(Session session) throws IOException {
		if (session.sender != null) {
			session.sender.unbindSession(session);
		}

		// Constructing the Sender starts its writing thread right away.
		this.senders.put(session, new Sender(session));
		session.sender = this;

		return;
	}

	@Override
	public void unbindSession(Session session) {
		Sender sender = this.senders.get(session);
		if (sender != null) {
			// stopped is set before the notify, so an idle thread wakes, sees the flag and exits
			// without sending what is left in its queue.
			sender.stopped = true;
			synchronized (sender.queue) {
				sender.queue.notify(); // wakeup idle sender
			}
		}

		this.senders.remove(session);
		session.sender = null;
		session.unbindFromSender();

		return;
	}

	@Override
	public void sendFrame(Session session, MessageFrame frame) {
		Sender sender = this.senders.get(session);
		// A frame for a session not bound to this sender is dropped.
		if (sender == null) {
			return;
		}

		byte[][] bytesArray = this.writer
				.wrap(frame, session.getDataController());
		ArrayList<byte[]> bytesArrayList = new ArrayList<byte[]>(); // byte[]
		int j;
		int k;
		int l;
		for (j = 0; j < bytesArray.length; j++) {
			// Chunks are copied from each wrapped array: a 20000-byte array with an 8192-byte
			// buffer gives chunks of 8192, 8192 and 3616 bytes.
			for (k = 0; k < bytesArray[j].length; k += l) {
				l = Math.min(this.bufferSize, bytesArray[j].length - k);

				byte[] bytes = new byte[l];
				System.arraycopy(bytesArray[j], k, bytes, 0, l);

				bytesArrayList.add(bytes);
			}
		}

		synchronized (sender.queue) {
			for (j = 0; j < bytesArrayList.size(); j++) {
				sender.queue.add(bytesArrayList.get(j));
			}
			sender.queue.notify();
		}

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
			Iterator<?> iter = this.senders.values().iterator();
			while (iter.hasNext()) {
				Sender sender = (Sender) iter.next();
				synchronized (sender.queue) {
					sender.queue.notify(); // wakeup all idle senders
				}
			}
		} catch (Throwable e) {
		}

		Session[] sessions = this.senders.keySet().toArray(
				new Session[] {});
		for (Session session : sessions) {
			try {
				this.unbindSession(session);
			} catch (Throwable e) {
			}
		}

		this.senders.clear();

		return;
	}

	@Override
	public int getSessionCount() {
		return this.senders.size();
	}

	/**
	 * Counts queued chunks across all sessions, not frames.
	 */
	@Override
	public int getJobCount() {
		int jobCount = 0;

		Iterator<?> iter = this.senders.values().iterator();
		while (iter.hasNext()) {
			Sender sender = (Sender) iter.next();
			jobCount += sender.queue.size();
		}

		return jobCount;
	}

	@SuppressWarnings("unused")
	private class Sender implements Runnable {
		private Session session;
		private Socket socket;
		private Vector<byte[]> queue;
		private boolean stopped;

		public Sender(Session session) {
			this.queue = new Vector<byte[]>(); // byte[]
			this.stopped = false;

			this.session = session;
			this.socket = (Socket) session.getChannel().getChannel();

			new Thread(this, "Sender").start();

			return;
		}

		public void run() {
			byte[] bytes;

			while ((!closed) && (!this.stopped)) {
				bytes = null;
				synchronized (this.queue) {
					// The thread waits only on an empty queue. After waking it checks both flags
					// again, so a stop or close makes it exit instead of sending.
					if (this.queue.size() == 0) {
						try {
							this.queue.wait();
						} catch (Throwable e) {
							closed = true;
						}
					}

					if (!closed && !stopped) {
						if (this.queue.size() > 0) {
							bytes = this.queue.get(0);
							this.queue.remove(0);
						}
					} else {
						break;
					}
				}

				if (bytes != null) {
					try {
						// A write failure unbinds the session and ends this thread; chunks still
						// queued are not sent.
						this.socket.getOutputStream().write(bytes);
					} catch (IOException e) {
						this.session.unbindFromSender();

						break;
					}
				}
			}

			return;
		}

	}

}
