/*
 * Plugs a TelnetWriter into the session sender, so frames sent through this sender are written by
 * it.
 */
package com.jalratro.econnect.telnet;

import com.jalratro.econnect.session.MessageFrameWritable;
import com.jalratro.econnect.session.SessionSocketSender;

public class TelnetSocketSender extends SessionSocketSender {
	
	public TelnetSocketSender(int bufferSize) {
		super(bufferSize);
	}
	
	@Override
	protected MessageFrameWritable createWriter() {
		return new TelnetWriter();
	}
}
