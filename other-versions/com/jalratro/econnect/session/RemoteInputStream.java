/*
 * Input stream that reads from a stream held by a peer session, addressed by a random UUID id.
 * Once bound with bindSession, each available, read, skip and close call sends a text request such
 * as "action=read;id=...;length=..." over the input stream protocol. InputStreamProcessor answers
 * these requests on the other side. Each remote read asks for at least 32768 bytes and keeps the
 * surplus in a local buffer, so later reads are served locally until that buffer drains.
 * Serialization writes only the id, so an unbound copy reports end of stream until it is bound.
 */
package com.jalratro.econnect.session;

import com.jalratro.econnect.dataformat.FormatException;
import com.jalratro.econnect.util.UniversalTransferable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class RemoteInputStream extends InputStream implements
		Serializable, Externalizable, UniversalTransferable {
	/**
	 * This is the size of the local buffer and the smallest length asked for on each remote read.
	 */
	private static int bufferSize = 32768;
	
	private InputStream source = null;	

	private String id;

	private JobContainable session = null;
	
	protected void generateId() {
		id = UUID.randomUUID().toString();
	}

	/**
	 * Closes the remote side when the object is collected, ignoring any failure.
	 */
	@Override
	protected void finalize() throws Throwable {
		try
		{
			close();
		}
		catch(Throwable t)
		{
		}
		super.finalize();
	}
	
	public RemoteInputStream() {
		generateId();
	}

	public RemoteInputStream(InputStream source) {
		this();
		this.source = source;
	}
	
	public String getId(){
		return id;
	}
	
	public InputStream getSource(){
		return source;
	}

	private byte[] buffer = new byte[bufferSize];

	/**
	 * bufferOffset is the index of the next unread byte in buffer, and bufferCount is how many
	 * unread bytes follow from there.
	 */
	private int bufferOffset = 0;

	private int bufferCount = 0;
	
	/**
	 * Set on binding and on each remote call, cleared on unbinding, and returned by
	 * getLastRemoteAccessTime.
	 */
	private Date lastAccessTime;
	
	/**
	 * Moves the stream from its old session's registry to the new session's registry; passing null
	 * only unbinds. This takes the same monitor that close uses for its deregistration.
	 */
	public void bindSession(JobContainable session){
		synchronized (this)
		{
			if(this.session != null)
			{
				lastAccessTime = null;
				this.session.deregisterRemoteInputStream(this);
			}
			this.session = session;
			if(this.session != null)
			{
				lastAccessTime = new Date();
				this.session.registerRemoteInputStream(this);
			}
		}
	}
	
	public JobContainable getSession(){
		return session;
	}
	
	@Override
	public int available() throws IOException {
		if(session == null)
			return 0;
		try
		{
			lastAccessTime = new Date();
			// Adds the locally buffered bytes to the remote count, so 100 remote plus 20 buffered
			// gives 120. Any failure, including a non-numeric reply, becomes an IOException with
			// the cause's message.
			return Integer.parseInt(new String(session.request(MessageFrame.PROTOCOL_INPUT_STREAM, ("action=available;id=" + id).getBytes()))) + bufferCount;
		}
		catch(Throwable t)
		{
			throw new IOException(t.getMessage());
		}
	}

	@Override
	public int read() throws IOException {
		if(session == null)
			return -1;
		int ret = -1;
		if(bufferCount > 0)
		{
			ret = buffer[bufferOffset] & 0xFF;
			bufferOffset++;
			bufferCount--;
		}
		else
		{
			// Fill the local buffer and return its first byte
			int remain = read(buffer, 0, bufferSize);
			// A -1 from the block read passes through as end of stream.
			if (remain < 0)
				ret = remain;
			else
			{
				// A 500-byte fill returns buffer[0] and leaves offset 1 and count 499.
				ret = buffer[0] & 0xFF;
				bufferOffset = 1;
				bufferCount = remain - 1;
			}
		}
		return ret;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if(session == null)
			return -1;
		int ret = 0;
		int remain = len;
		if(bufferCount > 0)
		{			
			// Buffered bytes are served first. With len 10 and 4 bytes buffered, 4 are copied and
			// 6 are left to fetch.
			ret = Math.min(remain, bufferCount);			
			System.arraycopy(buffer, bufferOffset, b, off, ret);
						
			bufferOffset = bufferOffset + ret;
			bufferCount = bufferCount - ret;
			remain = remain - ret;
		}

		if(remain > 0)
		{
			try
			{
				lastAccessTime = new Date();
				// Asks for at least bufferSize bytes even when fewer are wanted. With 6 bytes
				// wanted, it sends length=32768. An empty reply means the remote stream has ended.
				byte[] buffer = session.request(MessageFrame.PROTOCOL_INPUT_STREAM, ("action=read;id=" + id + ";length=" + Math.max(remain, bufferSize)).getBytes());
				if (buffer.length == 0)
				{
					// End of stream is reported only when nothing came from the buffer; otherwise
					// the buffered count is returned.
					if(ret == 0)
						ret = -1;
				}
				else
				{
					int offset = off + ret;
					int n = Math.min(buffer.length, remain);
					System.arraycopy(buffer, 0, b, offset, n);
					ret += n;
					// Bytes beyond what the caller asked for refill the local buffer from offset
					// 0. This runs only after the buffer was drained above, because remain > 0
					// means bufferCount reached 0. The surplus fits because the peer replies with
					// at most max(remain, bufferSize) bytes.
					if (buffer.length > n)
					{
						bufferOffset = 0;
						bufferCount = buffer.length - n;
						System.arraycopy(buffer, n, this.buffer, bufferOffset, bufferCount);					
					}
				}
			}
			catch(Throwable t)
			{
				throw new IOException(t.getMessage());
			}
		}
				
		
		return ret;
	}

	@Override
	public long skip(long n) throws IOException {
		if(session == null)
			return 0;
		long ret = 0;
		long remain = n;
		// A skip that stays within the buffer only advances the offset, so skipping 5 with 20
		// buffered leaves 15.
		if(remain <= bufferCount)
		{
			bufferOffset = (int)(bufferOffset + remain);
			bufferCount = (int)(bufferCount - remain);
			ret = remain;
		}
		else
		{
			// Beyond the buffer, the buffered bytes are dropped and the rest is skipped remotely.
			remain = remain - bufferCount;
			try
			{
				lastAccessTime = new Date();
				ret = Long.parseLong(new String(session.request(MessageFrame.PROTOCOL_INPUT_STREAM, ("action=skip;id=" + id + ";length=" + remain).getBytes()))) + bufferCount;	
			}
			catch(Throwable t)
			{
				throw new IOException(t.getMessage());
			}
			bufferOffset = 0;
			bufferCount = 0;
			ret = ret + bufferCount;
		}
		return ret;
	}

	@Override
	public void close() throws IOException {
		// An unbound stream has nothing to close remotely.
		if(session == null)
			return;
		try
		{
			session.request(MessageFrame.PROTOCOL_INPUT_STREAM, ("action=close;id=" + id).getBytes());
		}
		catch(Throwable t)
		{
			throw new IOException(t.getMessage());
		}
		finally
		{
			// The session is deregistered and dropped even when the close request fails, so a
			// second close returns at once.
			synchronized (this) {
				if(session != null)
				{
					session.deregisterRemoteInputStream(this);
					session = null;
				}
			}
		}
	}
	
	public Date getLastRemoteAccessTime(){
		return lastAccessTime;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// On the receiving side the no-argument constructor runs first, so its fresh id is
		// replaced here and the copy starts unbound with an empty buffer.
		id = (String)in.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(id);
	}

	@Override
	public byte[] serialize() {
		// Uses the same id-only form for UniversalTransferable, as platform-default-charset bytes.
		return id.getBytes();
	}

	@Override
	public void deserialize(byte[] b) throws FormatException {
		id = new String(b);
	}
}
