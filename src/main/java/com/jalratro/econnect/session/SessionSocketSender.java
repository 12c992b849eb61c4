/*
 * Sends frames for every bound session from one daemon thread, using non-blocking socket writes.
 * On the caller's thread, sendFrame wraps a frame into chunks no larger than the buffer size and
 * appends them to pendingJobs under its monitor. The sender thread drains that queue, groups the
 * chunks into one Work per channel in arrival order, and writes each channel's chunks in turn.
 * Sessions whose writes fail are unbound at the end of the pass, and when no write made progress
 * the thread pauses 50 ms before retrying.
 */
package com.jalratro.econnect.session;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class SessionSocketSender implements SessionSendable, Runnable {
	private Thread thread;
	private int bufferSize = SessionSendable.DEFAULT_BUFFER_SIZE;
	private boolean closed;
	/**
	 * Approximate count of pending jobs, open works and closing sessions; only the sender thread
	 * updates it, and getJobCount reads it.
	 */
	private int jobCount;

	private Hashtable<Session, SocketChannel> channels;
	private Vector<Job> pendingJobs;
	private ArrayList<Work> works;
	private ArrayList<Session> closingSessions;

	private MessageFrameWritable writer;

	public SessionSocketSender() {
		this(SessionSendable.DEFAULT_BUFFER_SIZE);

		return;
	}

	public SessionSocketSender(int bufferSize) {
		this.thread = null;
		this.bufferSize = SessionSendable.DEFAULT_BUFFER_SIZE;
		this.closed = false;
		this.jobCount = 0;

		this.channels = new Hashtable<Session, SocketChannel>();
		this.pendingJobs = new Vector<Job>();
		this.works = new ArrayList<Work>();
		this.closingSessions = new ArrayList<Session>();

		if ((bufferSize >= 256) && (bufferSize <= (64 * 1024))) {
			this.bufferSize = bufferSize;
		}

		this.writer = this.createWriter();

		this.thread = new Thread(this, "Sender");
		this.thread.setDaemon(true);
		this.thread.start();

		return;
	}

	protected MessageFrameWritable createWriter() {
		return new MessageFrameWriter();
	}

	@SuppressWarnings("unused")
	@Override
	public void run() {
		int i;
		int j;
		ByteBuffer buffer;
		Job job = null;
		Job[] newJobs;
		Work work;

		while (!this.closed) {
			this.jobCount = this.pendingJobs.size() + this.works.size();

			newJobs = null;
			synchronized (this.pendingJobs) {
				// The thread sleeps only when nothing is pending and no work has unsent data;
				// sendFrame and close notify this monitor.
				if ((this.works.size() == 0) && (this.pendingJobs.size() == 0)) {
					try {
						this.pendingJobs.wait();
					} catch (Throwable e) {
						this.closed = true;
					}
				}

				if (this.closed) {
					break;
				}

				this.jobCount = this.pendingJobs.size() + this.works.size();
				// New jobs are copied out and the queue is cleared inside the lock, so sendFrame
				// can keep adding jobs while the writes happen outside it.
				if (this.pendingJobs.size() > 0) {
					newJobs = this.pendingJobs
							.toArray(new Job[this.pendingJobs.size()]);
					this.pendingJobs.clear();
				}
			}

			if (newJobs != null) {
				work = null;
				for (i = 0; i < newJobs.length; i++) {
					job = newJobs[i];

					// The works are searched only when the channel changes from the previous job,
					// since consecutive jobs usually share one.
					if ((work == null) || (work.channel != job.channel)) {
						work = null;

						Iterator<?> workIterator = works.iterator();
						while (workIterator.hasNext()) {
							Work existing = (Work) workIterator.next();
							if (job.channel == existing.channel) {
								work = existing; // Previous work found,
												// continue with it
								break;
							}
						}
					}

					if (work == null) {
						work = new Work(job.session, job.channel); // Create a
																	// new
																	// work
						this.works.add(work);
						this.jobCount++;
					}

					// Chunks join their channel's work in queue order, which keeps a frame's bytes
					// in sequence on the wire.
					work.buffers.add(job.buffer);

					job.session = null;
					job.channel = null;
					job.buffer = null;
					newJobs[i] = null;

					this.jobCount--;
				}
				job = null;
			}

			boolean allUnavailable = true;
			for (i = 0, this.jobCount = this.works.size(); i < this.works.size();) {
				work = this.works.get(i);

				// At most ten writes per channel per pass, so one slow channel cannot hold up the
				// others.
				for (j = 0; (work.buffers.size() > 0)
						&& (j < SessionSendable.RETRY_TIMES_PER_CHANNEL); j++) {
					int returnCode;

					buffer = work.buffers.get(0);

					try {
						returnCode = work.channel.write(buffer);
						// allUnavailable stays true only if every write in this pass returned zero
						// bytes or threw.
						if (allUnavailable && (returnCode != 0)) {
							allUnavailable = false;
						}
					} catch (Throwable e) {
						returnCode = -1;
					}

					if (returnCode >= 0) {
						// A partly written buffer stays at the head with its position advanced, so
						// the next write resumes where this one stopped.
						if (buffer.remaining() <= 0) {
							work.buffers.remove(0);
						}
					} else {
						// A write error drops this channel's remaining data and queues its session
						// once for unbinding.
						work.buffers.clear();

						if (!this.closingSessions.contains(work.session)) {
							this.closingSessions.add(work.session);
							this.jobCount++;
						}

						break; // Skip to the next job
					}
				}

				// A finished work is removed without advancing i, because the removal shifts the
				// next work into slot i.
				if (work.buffers.size() == 0) {
					this.works.remove(i);
					this.jobCount--;

				} else {
					i++; // Step to the next channel if this one is not
							// empty.
				}
			}

			Iterator<?> sessionIterator = this.closingSessions.iterator();
			while (sessionIterator.hasNext()) {
				Session session = (Session) sessionIterator.next();
				if (session != null) {
					try {
						session.unbindFromSender();
					} catch (Throwable e) {
					}
				}
			}
			this.closingSessions.clear();

			// When no write in this pass made progress and data remains, the thread waits up to 50
			// ms, or less if sendFrame notifies it.
			if (allUnavailable && (this.works.size() > 0)) {
				synchronized (this.pendingJobs) {
					try {
						this.pendingJobs.wait(50L); // Try again in 50
													// millisecond(s)
					} catch (Throwable e) {
						this.closed = true;
					}
				}
			}
		}

		return;
	}

	@Override
	public void bindSession(Session session) throws IOException {
		if (session.sender != null) {
			session.sender.unbindSession(session);
		}

		SocketChannel channel = (SocketChannel) session.getChannel()
				.getChannel();
		channel.configureBlocking(false);

		this.channels.put(session, channel);
		session.sender = this;

		return;
	}

	@Override
	public void unbindSession(Session session) {
		this.channels.remove(session);
		session.sender = null;
		session.unbindFromSender();

		return;
	}

	@Override
	public void sendFrame(Session session, MessageFrame frame) {
		// A frame for a session not bound here is dropped without error.
		SocketChannel channel = this.channels.get(session);
		if (channel == null) {
			return;
		}

		byte[][] bytesArray = this.writer
				.wrap(frame, session.getDataController());
		ArrayList<Job> unregisteredJobs = new ArrayList<Job>();
		int j;
		int k;
		int l;
		ByteBuffer buffer;
		for (j = 0; j < bytesArray.length; j++) {
			// Each wrapped array is split into buffer-sized chunks: with an 8192-byte buffer, a
			// 20000-byte array becomes chunks of 8192, 8192 and 3616 bytes.
			for (k = 0; k < bytesArray[j].length; k += l) {
				l = Math.min(this.bufferSize, bytesArray[j].length - k);

				buffer = ByteBuffer.allocate(l);

				buffer.put(bytesArray[j], k, l);
				// Resetting the position makes the chunk readable from its start, with the limit
				// still at its capacity l.
				buffer.position(0);

				unregisteredJobs.add(new Job(session, channel,
						buffer));
			}
		}

		synchronized (this.pendingJobs) {
			for (j = 0; j < unregisteredJobs.size(); j++) {
				this.pendingJobs.add(unregisteredJobs.get(j));
			}
			this.pendingJobs.notify();
		}

		unregisteredJobs.clear();
		unregisteredJobs = null;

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
			synchronized (this.pendingJobs) {
				this.pendingJobs.notify();
			}
		} catch (Throwable e) {
		}

		// Sessions are unbound here only if the sender thread has already ended; otherwise close
		// just asks the thread to stop.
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
		}

		return;
	}

	@Override
	public int getSessionCount() {
		return this.channels.size();
	}

	@Override
	public int getJobCount() {
		return this.jobCount;
	}

	private class Job {

		protected Session session;
		protected SocketChannel channel;
		protected ByteBuffer buffer;

		public Job(Session session, SocketChannel channel, ByteBuffer buffer) {
			super();

			this.session = session;
			this.channel = channel;
			this.buffer = buffer;

			return;
		}

	}

	private class Work {

		protected Session session;
		protected SocketChannel channel;
		protected ArrayList<ByteBuffer> buffers;

		public Work(Session session, SocketChannel channel) {
			super();

			this.buffers = new ArrayList<ByteBuffer>();

			this.session = session;
			this.channel = channel;

			return;
		}

	}

}
