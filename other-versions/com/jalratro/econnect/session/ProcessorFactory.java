/*
 * Picks the handler for a frame's protocol: raw, RMI, cowork or input stream. Any other protocol
 * name falls back to the raw processor. The raw processor may be a configured subclass, while the
 * other handlers are new instances on each call.
 */
package com.jalratro.econnect.session;

import com.jalratro.econnect.rmi.RMIProcessor;

public class ProcessorFactory {

	   @SuppressWarnings("deprecation")
	   public static SessionHandleable getProcessor(String protocol)
	      throws Exception {
	      // A null protocol throws here, before any match is tried.
	      if (protocol.equals(MessageFrame.PROTOCOL_RAW)) {
	         return RawProcessor.getProcessor();
	      } else if (protocol.equals(MessageFrame.PROTOCOL_RMI)) {
	         return new RMIProcessor();
	      } else if (protocol.equals(MessageFrame.PROTOCOL_COWORK)) {
		     return new CoworkProcessor();
	      } else if (protocol.equals(MessageFrame.PROTOCOL_INPUT_STREAM)) {
			 return new InputStreamProcessor();
		  }

	      return RawProcessor.getProcessor();
	   }
}
