/*
 * Public record of one call: its protocol and command, start and end times, request and reply
 * frames with their sizes, string-pair features and time consumed. Sizes and time start at zero,
 * and the frame arrays start as null.
 */
package com.jalratro.econnect.session;

import java.util.Date;
import java.util.HashMap;

public class InvocationCourse {
	public Date startTime;
	   
	public Date endTime;
	   
	public String protocol;
	   
	public String command;
	   
	public HashMap<String, String> features;
	   
	public long requestFrameSize = 0;
	   
	public long replyFrameSize = 0;
	   
	public byte[] requestFrame = null;
	   
	public byte[] replyFrame = null;
	   
	public long timeConsumed = 0;
}
