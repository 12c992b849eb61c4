/*
 * Builds the service of a name from its file <name>.svc: loads the file's properties, picks the
 * class its "class" key names (SocketService when that key is absent or empty), and creates it
 * through its public constructor taking the owner, the name and the daemon flag.
 */
package com.jalratro.econnect.server;

import com.jalratro.econnect.session.MeetingContainable;
import com.jalratro.econnect.session.SessionContainable;
import com.jalratro.econnect.util.ResourceLocater;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Makes the service of a name: an instance of the class that the key "class" of its file
 * &lt;name&gt;.svc names (SocketService when it names none).
 */
public class ServiceFactory {
	private static ResourceBundle messages = ResourceBundle.getBundle(ServiceFactory.class.getPackage().getName() + ".Res");

	public static SessionContainable getService(MeetingContainable owner, String name, boolean daemon) throws Exception {
		String configFileName = name + ".svc";
		InputStream in = ResourceLocater.loadStream(configFileName);
		if (in == null) {
			throw new Exception(MessageFormat.format(messages.getString("MSG_MISSING_CONFIG_FILE"), configFileName));
		}
		Properties parameters = new Properties();
		try {
			parameters.load(in);
		} finally {
			in.close();
		}
		String className = parameters.getProperty(Service.PM_CLASS, "");
		if (className.length() == 0) {
			className = SocketService.class.getName();
		}
		try {
			// The class needs a public constructor with exactly these parameter types, and must
			// implement SessionContainable; otherwise reflection or the cast throws.
			return (SessionContainable) Class.forName(className)
					.getConstructor(MeetingContainable.class, String.class, boolean.class).newInstance(owner, name, daemon);
		} catch (InvocationTargetException e) {
			// Gives the caller the constructor's own exception; an Error is wrapped in a plain
			// Exception.
			Throwable t = e.getTargetException();
			throw t instanceof Exception ? (Exception) t : new Exception(t);
		}
	}
}
