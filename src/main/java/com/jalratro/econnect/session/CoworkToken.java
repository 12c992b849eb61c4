/*
 * Holds the fields of a cowork token and converts them to and from text made of key=value items,
 * each ending in ';', using the platform default charset. unmarshal first resets every field, so
 * keys missing from the text read back as null, zero or ACTION_NONE. getGeneString builds a
 * separate, shorter string from the identifying fields only.
 */
package com.jalratro.econnect.session;

import com.jalratro.econnect.dataformat.FormatException;
import com.jalratro.econnect.dataformat.Marshallable;

/**
 * <p>
 * CoworkToken 是协作令牌.
 * </p>
 *
 * 
 */
public class CoworkToken implements Marshallable {
	/**
	 * No action.
	 */
	public static final int ACTION_NONE = 0;
	/**
	 * Submit frame.
	 */
	public static final int ACTION_SUBMIT = 1;
	/**
	 * Fetch source frame.
	 */
	public static final int ACTION_FETCH_SOURCE_FRAME = 2;

	/**
	 * Source server.
	 */
	public String sourceServer;
	/**
	 * Source service.
	 */
	public String sourceService;
	/**
	 * Destination host.
	 */
	public String destinationHost;
	/**
	 * Destination port.
	 */
	public int destinationPort;
	/**
	 * Source session id.
	 */
	public String sourceSessionId;
	/**
	 * Source frame id.
	 */
	public int sourceFrameId;
	/**
	 * Key code.
	 */
	public String keyCode;
	/**
	 * Action.
	 */
	public int action;

	/**
	 * Returns key gene string.
	 *
	 * @return Key gene string.
	 */
	public String getGeneString() {
        // Joins fields with ';' in a fixed order, skips nulls and leaves out keyCode and action.
        // Server "s1", service "svc", no host, port 0, session "a" and frame 3 give
        // "s1;svc;0;a;3;".
        StringBuffer strbuf = new StringBuffer();
        
        if (sourceServer != null) {
            strbuf.append(sourceServer+";");
        }
        if (sourceService != null) {
            strbuf.append(sourceService+";");
        }
        if (destinationHost != null) {
            strbuf.append(destinationHost+";");
        }
        strbuf.append(destinationPort+";");
        if (sourceSessionId != null) {
            strbuf.append(sourceSessionId+";");
        }
        strbuf.append(sourceFrameId+";");
        
        return strbuf.toString();		
	}
	
	public byte[] marshal() {
        // Server "s1", port 0, frame 5 and action 2, with the other strings null, give
        // "source_server=s1;destination_port=0;source_frame_id=5;action=2;".
        StringBuffer strbuf = new StringBuffer();
        
        if (sourceServer != null) {
            strbuf.append("source_server="+sourceServer+";");
        }
        if (sourceService != null) {
            strbuf.append("source_service="+sourceService+";");
        }
        if (destinationHost != null) {
            strbuf.append("destination_host="+destinationHost+";");
        }
        strbuf.append("destination_port="+destinationPort+";");
        if (sourceSessionId != null) {
            strbuf.append("source_session_id="+sourceSessionId+";");
        }
        strbuf.append("source_frame_id="+sourceFrameId+";");
        if (keyCode != null) {
            strbuf.append("key_code="+keyCode+";");
        }
        strbuf.append("action="+action+";");
        
        // Encodes with the platform default charset, the same one unmarshal uses to decode.
        return strbuf.toString().getBytes();
	}
	
	public void unmarshal(byte [] bytes) throws FormatException {
	    sourceServer = null;
	    sourceService = null;
	    destinationHost = null;
	    destinationPort = 0;
	    sourceSessionId = null;
	    sourceFrameId = 0;
	    keyCode = null;
	    action = ACTION_NONE;
	    
	    String [] items = new String(bytes).split(";");
	    for (int i = 0; i < items.length; i++) {
	        // Values must contain neither ';' nor '=' to survive a round trip: "key_code=a=b"
	        // yields only "a". Items without '=' and unknown keys are ignored.
	        String [] subitems = items[i].split("=");
	        if (subitems.length >= 2) {
	            if (subitems[0].equals("source_server")) {
	                sourceServer = subitems[1];
	            } else if (subitems[0].equals("source_service")) {
	                sourceService = subitems[1];
	            } else if (subitems[0].equals("destination_host")) {
	                destinationHost = subitems[1];
	            } else if (subitems[0].equals("destination_port")) {
	                // A non-numeric value makes parseInt throw NumberFormatException, not
	                // FormatException.
	                destinationPort = Integer.parseInt(subitems[1]);
	            } else if (subitems[0].equals("source_session_id")) {
	                sourceSessionId = subitems[1];
	            } else if (subitems[0].equals("source_frame_id")) {
	                sourceFrameId = Integer.parseInt(subitems[1]);
	            } else if (subitems[0].equals("key_code")) {
	                keyCode = subitems[1];
	            } else if (subitems[0].equals("action")) {
	                action = Integer.parseInt(subitems[1]);
	            }
	        }
	    }
	}
}
