/*
 * Plugs a TelnetReader into the session receiver, so each receiver built with a given buffer size
 * reads its frames through it.
 */
package com.jalratro.econnect.telnet;

import com.jalratro.econnect.session.MessageFrameReadable;
import com.jalratro.econnect.session.SessionSocketReceiver;

public class TelnetSocketReceiver extends SessionSocketReceiver {

	public TelnetSocketReceiver(int bufferSize) {
		super(bufferSize);
	}

	@Override
	protected MessageFrameReadable createReader() {
		return new TelnetReader();
	}
}
