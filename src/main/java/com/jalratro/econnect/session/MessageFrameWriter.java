/*
 * Produces the wire form that MessageFrameReader reads: the controller packs the frame's header
 * and data, and the result is preceded by a "<length>" prefix of the packed size. For example, a
 * 120-byte packed result is preceded by "<120>".
 */
package com.jalratro.econnect.session;

import com.jalratro.econnect.util.ExceptionFormat;

public class MessageFrameWriter implements MessageFrameWritable {
	 
	   public byte[][] wrap(MessageFrame frame, DataController controller) {
	      byte[] data = null;

	      try {
	         data = controller.pack(new byte[][] {frame.getHeader(), frame.data},
	        		 				frame.type.equals(MessageFrame.TYPE_READY));
	      } catch (Throwable t) {
	         // If packing fails, the frame is rewritten in place as a raw error frame holding the
	         // formatted exception, and its marshalled bytes are packed as one array. A second
	         // failure sends an empty body under the header "<0>".
	         frame.type = MessageFrame.TYPE_ERROR;
	         frame.protocol = MessageFrame.PROTOCOL_RAW;
	         frame.data = ExceptionFormat.format(t).getBytes();

	         try {
	            data = controller.pack(new byte[][] {frame.marshal()});
	         } catch (Throwable t2) {
	            data = new byte[0];
	         }
	      }
	      // Build frame header
	      byte[] header = (new StringBuilder()).append('<').append(data.length)
	         .append('>').toString().getBytes();
	      return new byte[][] {header, data};
	   }
}
