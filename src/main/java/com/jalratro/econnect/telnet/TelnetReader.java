package com.jalratro.econnect.telnet;

import com.jalratro.econnect.dataformat.FormatException;
import com.jalratro.econnect.homeintf.TelnetHome;
import com.jalratro.econnect.session.DataController;
import com.jalratro.econnect.session.MessageFrame;
import com.jalratro.econnect.session.MessageFrameReadable;
import com.jalratro.econnect.util.ObjectParserFactory;
import com.jalratro.econnect.util.ObjectSerializer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Turns the raw bytes of a telnet connection into request frames that call TelnetHome.execute
 * through the RMI processor: characters typed (those that came without their line end), a
 * backspace, a line entered (by CR, CR LF or LF). Telnet option negotiation (IAC sequences) is
 * dropped.
 */
public class TelnetReader implements MessageFrameReadable {
	/**
	 * Telnet command bytes; WILL through DONT are the four commands followed by exactly one option
	 * byte.
	 */
	private static final int IAC = 255, SB = 250, SE = 240, WILL = 251, DONT = 254;
	/**
	 * Shared by all readers, so request ids are unique across connections.
	 */
	private static final AtomicInteger nextId = new AtomicInteger();

	private final ByteArrayOutputStream line = new ByteArrayOutputStream();
	private final ByteArrayOutputStream typed = new ByteArrayOutputStream();
	private final LinkedList<MessageFrame> frames = new LinkedList<MessageFrame>();
	// 0 data, 1 after IAC, 2 option byte to skip, 3 in a subnegotiation, 4 IAC in a subnegotiation
	private int state = 0;
	private boolean afterCr = false;

	public void input(byte[] buffer) {
		for (byte b : buffer) {
			int c = b & 0xFF;
			if (state == 1) {
				// IAC IAC stands for one literal 255 data byte.
				if (c == IAC) {
					data(c);
					state = 0;
				} else {
					state = c == SB ? 3 : c >= WILL && c <= DONT ? 2 : 0;
				}
			} else if (state == 2) {
				state = 0;
			} else if (state >= 3) {
				// Subnegotiation bytes are skipped until IAC SE; IAC followed by anything else
				// goes back to skipping.
				state = c == IAC ? 4 : state == 4 && c == SE ? 0 : 3;
			} else if (c == IAC) {
				state = 1;
			} else {
				data(c);
			}
		}
		// Typed characters are reported once per input call, e.g. "ab" arriving in one read gives
		// one request "ab".
		flushTyped();
	}

	private void data(int c) {
		// CR followed by LF or NUL is one line end, so "ab\r\n" gives one LINE_ENTERED "ab".
		boolean lf = c == '\n' || c == 0;
		if (afterCr && lf) {
			afterCr = false;
			return;
		}
		afterCr = c == '\r';
		if (c == '\r' || c == '\n') {
			// Characters that come with their line end are told as the line alone.
			typed.reset();
			request(TelnetHome.LINE_ENTERED, new String(line.toByteArray(), StandardCharsets.UTF_8));
			line.reset();
		} else if (c == '\b' || c == 127) {
			flushTyped();
			String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
			// Sends the line's length in characters before the erase: "abc" then backspace sends
			// "3" and keeps "ab"; an empty line sends "0".
			request(TelnetHome.ERASED, Integer.toString(text.length()));
			line.reset();
			if (text.length() > 0) {
				byte[] rest = text.substring(0, text.length() - 1).getBytes(StandardCharsets.UTF_8);
				line.write(rest, 0, rest.length);
			}
		} else if (c >= ' ') {
			// Only bytes from space upward are kept; other control bytes are dropped.
			line.write(c);
			typed.write(c);
		}
	}

	private void flushTyped() {
		if (typed.size() > 0) {
			request(TelnetHome.CHARACTERS_TYPED, new String(typed.toByteArray(), StandardCharsets.UTF_8));
			typed.reset();
		}
	}

	private void request(int eventId, String data) {
		ObjectSerializer out = ObjectParserFactory.getSerializer(null);
		try {
			out.open();
			out.writeObject(TelnetHome.class.getName());
			out.writeObject("execute");
			out.writeObject(new Class<?>[] { int.class, String.class });
			out.writeObject(eventId);
			out.writeObject(data);
			frames.add(new MessageFrame(nextId.getAndIncrement(), MessageFrame.TYPE_REQUEST, MessageFrame.PROTOCOL_RMI, out.export()));
		} catch (Exception e) {
			// Any serializer error surfaces as a FormatException, which the receiver treats as a
			// decode error.
			throw new FormatException(e.getMessage());
		} finally {
			out.close();
		}
	}

	public void clear() {
		line.reset();
		typed.reset();
		frames.clear();
		state = 0;
		afterCr = false;
	}

	/**
	 * @return the next request, or null; the controller is not used, since telnet bytes are plain
	 */
	public MessageFrame fetch(DataController controller) throws FormatException {
		return frames.poll();
	}

	public boolean isEmpty() {
		// typed is not checked because every input call ends by flushing it.
		return frames.isEmpty() && line.size() == 0 && state == 0 && !afterCr;
	}
}
