/*
 * Serves reads on a local input stream registered with the containable, driven by request text
 * such as "action=read;id=3;length=100". The available, read and skip actions look up the stream
 * by id and answer with a count or the bytes read; close deregisters and closes it. Any other
 * action gets an empty reply, and every failure becomes a TYPE_ERROR frame.
 */
package com.jalratro.econnect.session;

import com.jalratro.econnect.util.ExceptionFormat;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * <p>
 * InputStreamProcessor 是输入流处理器.
 * </p>
 * 
 */
public class InputStreamProcessor implements SessionHandleable {
	public MessageFrame process(JobContainable containable,
			MessageFrame frameRequest) {
		try {
			String text = new String(frameRequest.data);

			HashMap map = new HashMap();

			String[] items = text.split(";");
			for (int i = 0; i < items.length; i++) {
				String[] subitems = items[i].split("=");
				// An item without '=' maps to null; a missing action or id then fails below and
				// produces an error frame.
				map.put(subitems[0], subitems.length > 1 ? subitems[1] : null);
			}

			String action = (String) map.get("action");

			int id = Integer.parseInt((String) map.get("id"));

			byte[] result = new byte[0];

			if (action.equals("available") || action.equals("read")
					|| action.equals("skip")) {
				InputStream input = containable.getLocalInputStream(id);
				if (input == null) {
					throw new Exception(MessageFormat.format(
							"Input stream of id {0} doesn''t exist.", id));
				}

				if (action.equals("available")) {
					result = Integer.valueOf(input.available()).toString()
							.getBytes();
				} else if (action.equals("read")) {
					int length = Integer.parseInt((String) map.get("length"));

					if (length > 0) {
						// A positive length is cut to what is available, but to at least 1. Length
						// 100 with 40 available reads 40; with 0 available it reads 1 byte,
						// waiting for it.
						length = Math.min(length, Math.max(input.available(), 1));
					}

					byte[] buffer = new byte[length];

					int bytesRead = input.read(buffer);

					// At end of stream, read returns -1 and the reply stays empty.
					if (bytesRead >= 0) {
						if (bytesRead == buffer.length) {
							result = buffer;
						} else if (bytesRead < buffer.length) {
							result = new byte[bytesRead];
							System.arraycopy(buffer, 0, result, 0, result.length);
						}
					}

					buffer = null;
				} else if (action.equals("skip")) {
					long length = Long.parseLong((String) map.get("length"));

					long skipped = input.skip(length);

					result = Long.valueOf(skipped).toString().getBytes();
				}
			} else if (action.equals("close")) {
				// An unknown id is not an error: nothing is closed and the reply is empty.
				InputStream input = containable.deregisterLocalInputStream(id);
				if (input != null) {
					try {
						input.close();
					} catch (IOException exception) {
					}
				}
			}

			return new MessageFrame(frameRequest.id, MessageFrame.TYPE_RESPOND, MessageFrame.PROTOCOL_RAW,
					result);
		} catch (Throwable throwable) {
			return new MessageFrame(frameRequest.id, MessageFrame.TYPE_ERROR, MessageFrame.PROTOCOL_RAW,
					ExceptionFormat.format(throwable).getBytes());
		}
	}
}
