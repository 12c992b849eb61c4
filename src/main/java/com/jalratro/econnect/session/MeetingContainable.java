/*
 * Declares what a meeting exposes: its parameters, name, services keyed by string, start time,
 * logging with an echo flag, and closing.
 */
package com.jalratro.econnect.session;

import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

/**
 * MeetingContainable接口为会议组件预留. 保存和传递有关会议的信息
 * 
 */
public interface MeetingContainable {
	/**
	 * 会议管理员口令参数名
	 */
	public final static String PM_MANAGER_PASSWORD = "manager_password";

	public Properties getParameters();

	public String getName();

	public Hashtable<String,SessionContainable> getServices();

	public Date getStartTime();

	public void log(String message, boolean echo);

	public void close();
}
