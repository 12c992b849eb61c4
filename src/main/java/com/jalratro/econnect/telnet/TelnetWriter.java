package com.jalratro.econnect.telnet;

import com.jalratro.econnect.session.DataController;
import com.jalratro.econnect.session.MessageFrame;
import com.jalratro.econnect.session.MessageFrameWritable;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ObjectDeserializer;
import com.jalratro.econnect.util.ObjectParserFactory;

import java.nio.charset.StandardCharsets;

/**
 * Writes the text that a reply of TelnetHome.execute carries back as raw bytes, and an error
 * reply as its text, each line ending in CR LF; other frames write nothing.
 */
public class TelnetWriter implements MessageFrameWritable {
	public byte[][] wrap(MessageFrame frame, DataController controller) {
		String text = null;
		// Only a respond frame with a payload is decoded. Its payload holds one String in Java
		// serialization, since getDeserializer(null) selects that form.
		if (frame.type.equals(MessageFrame.TYPE_RESPOND) && frame.data != null && frame.data.length > 0) {
			ObjectDeserializer in = ObjectParserFactory.getDeserializer(null);
			try {
				in.prepare(frame.data);
				text = (String) in.readObject();
			} catch (Exception e) {
				// A payload that fails to decode is written as its error text, so the client still
				// gets a line.
				text = ExceptionFormat.format(e) + "\r\n";
			} finally {
				in.close();
			}
		} else if (frame.type.equals(MessageFrame.TYPE_ERROR)) {
			// The error payload is decoded with the platform charset and ends with a line break.
			text = new String(frame.data) + "\r\n";
		}
		// telnet ends each line with CR LF
		return text == null ? new byte[0][] : new byte[][] { text.replaceAll("\r?\n", "\r\n").getBytes(StandardCharsets.UTF_8) };
	}
}
