package com.jalratro.econnect.server;

import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimerTask;

/**
 * A task of a scheduler, described by the file &lt;name&gt;.tsk: its "type" (TIME, DELAY or
 * PERIOD), its "expression" (a TIME pattern yyyyMMddHHmmss, DELAY entries d[@threshold];... or a
 * PERIOD, see DateUtilities) and the "class" of the job it runs, a Runnable with a public
 * no-argument constructor. While the job runs, getCurrent gives the task, and through its owner
 * the session of the scheduler.
 */
public class Task {
	public static final String PM_TYPE = "type";
	public static final String PM_EXPRESSION = "expression";
	public static final String PM_CLASS = "class";

	private static ResourceBundle messages = ResourceBundle.getBundle(Task.class.getPackage().getName() + ".Res");
	private static ThreadLocal<Task> current = new ThreadLocal<Task>();

	private final TaskContainable owner;
	private final String name;
	private final Runnable job;

	String type;
	String timeExpression;
	String delayExpression;
	String periodExpression;
	Date startTime;
	Date endTime;
	TimerTask timerTask;

	private Task(TaskContainable owner, String name, Runnable job) {
		this.owner = owner;
		this.name = name;
		this.job = job;
		// Every task starts with a timer task ready to be scheduled.
		renewTimerTask();
	}

	public static Task getInstance(TaskContainable owner, String name) throws Exception {
		String fileName = name + ".tsk";
		InputStream in = ResourceLocater.loadStream(fileName);
		if (in == null) {
			throw new Exception(MessageFormat.format(messages.getString("MSG_MISSING_CONFIG_FILE"), fileName));
		}
		Properties p = new Properties();
		try {
			p.load(in);
		} finally {
			in.close();
		}
		// The type is trimmed and upper-cased, so "time" and " Time " are both accepted.
		String type = p.getProperty(PM_TYPE, "").trim().toUpperCase();
		String expression = p.getProperty(PM_EXPRESSION, "").trim();
		String className = p.getProperty(PM_CLASS, "").trim();
		if (!type.equals("TIME") && !type.equals("DELAY") && !type.equals("PERIOD")) {
			throw new Exception(MessageFormat.format(messages.getString("MSG_INVALID_PARAMETER"), type, PM_TYPE));
		}
		if (expression.length() == 0) {
			throw new Exception(MessageFormat.format(messages.getString("MSG_MISSING_PARAMETER"), PM_EXPRESSION));
		}
		if (className.length() == 0) {
			throw new Exception(MessageFormat.format(messages.getString("MSG_MISSING_PARAMETER"), PM_CLASS));
		}
		// The job class needs a public no-argument constructor and must implement Runnable, or
		// this throws.
		Task task = new Task(owner, name, (Runnable) Class.forName(className).newInstance());
		task.type = type;
		// Only the expression field matching the type is set; the other two stay null.
		if (type.equals("TIME")) task.timeExpression = expression;
		else if (type.equals("DELAY")) task.delayExpression = expression;
		else task.periodExpression = expression;
		return task;
	}

	/**
	 * @return the task whose job the calling thread runs, or null
	 */
	public static Task getCurrent() {
		return current.get();
	}

	public TaskContainable getOwner() {
		return owner;
	}

	public String getName() {
		return name;
	}

	/**
	 * Stops the task for good.
	 */
	public synchronized void cancel() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	/**
	 * Gives the task a new timer task, since a timer task runs on one schedule only.
	 */
	public synchronized void renewTimerTask() {
		timerTask = new TimerTask() {
			@Override
			public void run() {
				startTime = new Date();
				// Set before prepare, so the owner's prepare and cleanUp can already reach the
				// task through getCurrent.
				current.set(Task.this);
				try {
					owner.prepare(Task.this);
					job.run();
				} catch (Throwable t) {
					owner.log(name + ": " + ExceptionFormat.format(t), true);
				} finally {
					// Removed in finally, so the timer thread does not keep the task after the
					// run.
					current.remove();
					endTime = new Date();
					// Runs even when prepare or the job failed.
					owner.cleanUp(Task.this);
				}
			}
		};
	}
}
