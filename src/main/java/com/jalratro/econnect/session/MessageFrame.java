/*
 * One protocol message made of an integer id, a two-letter type code, a protocol name and a raw
 * data body. marshal writes the text header "<id><type><protocol>" followed directly by the data
 * bytes. unmarshal reads the first three bracketed fields back and takes everything after the
 * third '>' as data. The type and protocol constants name the values that the processors and
 * writers in this package send.
 */
package com.jalratro.econnect.session;

import com.jalratro.econnect.dataformat.FormatException;
import com.jalratro.econnect.dataformat.Marshallable;

public class MessageFrame implements Marshallable {
	   public final static int MAX_FRAME_SIZE = Integer.MAX_VALUE;

	   public final static String TYPE_READY = "RD";

	   public final static String TYPE_SYN = "SY";

	   public final static String TYPE_EXCHANGE = "EH";

	   public final static String TYPE_CANCEL = "CL";

	   public final static String TYPE_REQUEST = "RQ";
	   
	   public final static String TYPE_POST = "PS";

	   public final static String TYPE_RESPOND = "RP";

	   public final static String TYPE_REDIRECT = "RT";

	   public final static String TYPE_ERROR = "ER";

	   public final static String TYPE_EXCEPTION = "EX";

	   public final static String TYPE_NOP = "NP";

	   public final static String PROTOCOL_RAW = "RAW";

	   public final static String PROTOCOL_RMI = "RMI";
	   
       public final static String PROTOCOL_COWORK = "CWK";
       
       public final static String PROTOCOL_INPUT_STREAM = "ISM";

	   public int id;

	   // SY: Synchronize
	   // EH: Exchange
	   // RD: Ready
	   // RQ: Request
	   // RP: Respond 
	   // RT: Redirect
	   // ER: Error
	   public String type;

	   // RAW: Raw
	   // RMI: RMI	  
	   public String protocol;

	   public byte[] data;

	   public MessageFrame() {
	      this.data = new byte[0];
	   }

	   public MessageFrame(int id, String type, String protocol, byte[] data) {
	      this.id = id;
	      this.type = type;
	      this.protocol = protocol;
	      // Null data becomes an empty array, so marshal and the processors can read data.length
	      // without a check.
	      this.data = (data == null) ? new byte[0] : data;
	   }

	   public byte[] getHeader() {
	      // With id 7, type RP and protocol RAW, the header is "<7><RP><RAW>" in
	      // platform-default-charset bytes.
	      return (new StringBuilder())
	         .append('<').append(id).append('>')
	         .append('<').append(type).append("><")
	         .append(protocol).append('>').toString().getBytes();
	   }

	   public byte[] marshal() {
	      byte[] header = getHeader();
	      int sizeOfData = (data == null) ? 0 : data.length;
	      byte[] frame = new byte[header.length + sizeOfData];

	      System.arraycopy(header, 0, frame, 0, header.length);

	      if (sizeOfData > 0) {
	         System.arraycopy(data, 0, frame, header.length, data.length);
	      }

	      return frame;
	   }

	   public void unmarshal(byte[] frame) throws FormatException {
	      boolean fmtExc = false;
	      int start = 0;
	      int stop = frame.length;

	      // Each of the three passes finds the next '<' and then the next '>'. i starts at -1, so
	      // the first pass begins at index 0. "<7><RP><RAW>abc" gives id 7, type RP, protocol RAW
	      // and data "abc".
	      for (int i = -1, n = 0; n < 3; ++n) {
	         for (i++; (i < frame.length) && (frame[i] != '<'); ++i) {}

	         start = i;

	         for (; (i < frame.length) && (frame[i] != '>'); ++i) {}

	         stop = i;

	         // When a '<' or '>' is missing, stop equals frame.length, the field is not set and
	         // the check below throws.
	         if (i < frame.length) {
	            String s = new String(frame, start + 1, stop - start - 1);

	            if (n == 0) {
	               try {
	                  id = Integer.parseInt(s);
	               } catch (NumberFormatException nfe) {
	                  fmtExc = true;

	                  break;
	               }
	            } else if (n == 1) {
	               type = s;
	            } else if (n == 2) {
	               protocol = s;
	            }
	         }
	      }

	      // The body may be empty: "<1><NP><RAW>" leaves zero bytes after the last '>'. Body bytes
	      // may contain '<' or '>' because only three fields are parsed.
	      if (fmtExc || ((frame.length - stop - 1) < 0)) {
	         throw new FormatException("Failed to unmarshal frame data.");
	      }

	      data = new byte[frame.length - stop - 1];
	      System.arraycopy(frame, stop + 1, data, 0, frame.length - stop - 1);
	   }
}
