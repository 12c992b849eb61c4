/*
 * Declares a named meeting with its parameters, its table of service sessions and a callback for
 * when one of those services closes.
 */
package com.jalratro.econnect.session;

import java.util.Hashtable;
import java.util.Properties;

public interface MeetingContainable {
	String PM_MANAGER_PASSWORD = "manager_password";
	 
	public String getName();
	 
	public Properties getParameters();
	 
	public Hashtable<String, SessionContainable> getServices();
	 
	public void meetingClosed(SessionContainable service);
}
