/*
 * Serves requests from a peer against input streams that the session holds locally. The frame body
 * is text of "key=value" pairs separated by ';', giving an action, a stream id and, for read and
 * skip, a length. The available, read and skip actions look the stream up by id, while close
 * deregisters it and closes it. Results go back as a raw respond frame. Any throwable becomes a
 * raw error frame carrying the formatted exception.
 */
package com.jalratro.econnect.session;

import com.jalratro.econnect.util.ExceptionFormat;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;

public class InputStreamProcessor implements SessionHandleable {
	
	@Override
	public MessageFrame process(JobContainable session, MessageFrame frame,
			ProcessListener listener) {
		try {
			String text = new String(frame.data);
			HashMap<String, String> params = new HashMap<String, String>();
			
			for (String param: text.split(";"))
			{
				String[] rank = param.split("=");
				
				// A pair with no '=' maps its key to null, so "id" alone gives id -> null.
				params.put(rank[0], rank.length > 1 ? rank[1] : null);
			}
			
			String action = params.get("action");
			String id = params.get("id");
			
			if (listener != null)
				listener.requestParsed(action, null);
			
			byte[] data = new byte[0];
			
			// A missing action leaves action null, so equals throws and the catch below turns that
			// into an error frame.
			if (action.equals("available") || action.equals("read")
					|| action.equals("skip"))
			{
				InputStream is = session.getLocalInputStream(id);
				
				if (is == null)
					throw new Exception(MessageFormat.format(
							"Input stream of id {0} doesn't exist.", id));
				
				if (action.equals("available"))
				{
					data = Integer.valueOf(is.available()).toString().getBytes();
				}
				else if (action.equals("read"))
				{
					byte[] b = new byte[Integer.parseInt(params.get("length"))];
					
					// With length=8 and 5 bytes read, the reply is a 5-byte copy. End of stream
					// (-1) leaves the reply empty, and RemoteInputStream reads an empty reply as
					// end of stream.
					int n = is.read(b);
					
					if (n >= 0)
					{
						if (n == b.length)
							data = b;
						else if (n < b.length)
						{
							data = new byte[n];
							System.arraycopy(b, 0, data, 0, n);
						}
					}
				}
				else if (action.equals("skip"))
				{
					data = Long.toString(
							is.skip(Long.parseLong(params.get("length")))).getBytes();
				}
			}
			else if (action.equals("close"))
			{
				InputStream is = session.deregisterLocalInputStream(id);
				
				// The reply is empty either way, so an unknown id or a failed close is not
				// reported to the peer.
				if (is != null)
					try {
						is.close();
					} catch (IOException e) {
					}
			}

			return new MessageFrame(frame.id, MessageFrame.TYPE_RESPOND,
					MessageFrame.PROTOCOL_RAW, data);
		} catch (Throwable t) {
			return new MessageFrame(frame.id, MessageFrame.TYPE_ERROR,
					MessageFrame.PROTOCOL_RAW, ExceptionFormat.format(t).getBytes());
		}
	}
}
