/*
 * Declares what a task container offers its tasks: owner meeting, name, client session, a
 * name-keyed task table, logging, and per-task prepare and clean-up.
 */
package com.jalratro.econnect.server;

import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.session.MeetingContainable;

import java.util.Hashtable;

/**
 * <p>TaskContainable 是 Task 的容器 Interface.</p>
 * 
 */
public interface TaskContainable {
    
	MeetingContainable getOwner();

	String getName();
	
	void prepare(Task task) throws Exception;
	
	void cleanUp(Task task);
	
	ClientSession getSession();
	
	Hashtable<String, Task> getTasks();
	
	void log(String message, boolean echo);
}
