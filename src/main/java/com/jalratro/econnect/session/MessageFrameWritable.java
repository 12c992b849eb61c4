/*
 * Contract for turning a frame into the byte arrays to send, packed through a DataController.
 */
package com.jalratro.econnect.session;

public interface MessageFrameWritable {
	
	public abstract byte[][] wrap(MessageFrame frame, DataController controller);
}
