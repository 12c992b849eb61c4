/*
 * Contract for turning received byte chunks into frames. input queues a chunk, fetch decodes a
 * frame through a DataController, clear drops state, and isEmpty reports whether anything is
 * pending.
 */
package com.jalratro.econnect.session;

import com.jalratro.econnect.dataformat.FormatException;

public interface MessageFrameReadable {
	
	public abstract void input(byte[] buffer);
	 
	
	public abstract void clear();

	
	public abstract MessageFrame fetch(DataController controller)
		throws FormatException;

	
	public abstract boolean isEmpty();
}
