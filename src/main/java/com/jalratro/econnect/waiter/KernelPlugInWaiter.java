/*
 * Keeps the server's users in a properties file in the launch directory, where each key is a user
 * name and each value is "role;password". Every call reads the file again. Each change rewrites
 * the whole file. addUser and removeUser load, change and store while holding the instance lock,
 * and loadUsers and saveUsers also lock on the class. getPassword serves RegistryWaiter during
 * sign-in. A process-wide synchronized set counts the distinct machine ids that machineSignedIn
 * reports, and the three service hooks always return true.
 */
package com.jalratro.econnect.waiter;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.homeintf.KernelPlugInHome;
import com.jalratro.econnect.server.Service;
import com.jalratro.econnect.util.LaunchDirectory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

/**
 * The kernel plug-in: keeps the users of the server in the file Server.usr of the launch
 * directory, one line "name=role;password" a user, counts the machines that signed in, and tells
 * the time. Its service hooks have nothing to do.
 */
public class KernelPlugInWaiter implements KernelPlugInHome {
	public static final String USER_FILE_NAME = "Server.usr";

	/**
	 * Static, so every instance shares the count and it lasts as long as the class. Being a set,
	 * two sign-ins from one machine id count once.
	 */
	private static final Set<String> machines = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Loaded once, from the bundle named after this package plus ".Res". It supplies the MSG_
	 * texts used in the messages below.
	 */
	private static ResourceBundle messages = ResourceBundle.getBundle(KernelPlugInWaiter.class.getPackage().getName() + ".Res");

	public boolean initializeService(Service service, VariantHolder<String> reason) {
		return true;
	}

	public boolean cleanUpService(Service service, VariantHolder<String> reason) {
		return true;
	}

	public boolean checkUpService(Service service, VariantHolder<String> reason) {
		return true;
	}

	public Date now(Service service) {
		return new Date();
	}

	public int getUserCount() throws IOException {
		// Reads the file again on each call. A missing file counts as 0 users.
		return loadUsers().size();
	}

	public int getMachineCount() {
		return machines.size();
	}

	/**
	 * Counts the machine of a user who signed in.
	 */
	static void machineSignedIn(String machineId) {
		// A null id is dropped, so sign-ins without a machine id are not counted.
		if (machineId != null) machines.add(machineId);
	}

	/**
	 * @return the password of the user, or null for an unknown user
	 */
	static String getPassword(String user) throws IOException {
		String entry = user == null ? null : loadUsers().getProperty(user);
		// Only the first ';' splits the entry, so the password may hold semicolons. For example,
		// "admin;s;3" gives "s;3". An entry with no ';' gives indexOf -1 + 1 = 0, so the whole
		// entry comes back.
		return entry == null ? null : entry.substring(entry.indexOf(';') + 1);
	}

	public synchronized boolean addUser(HashMap<String, Object> info, VariantHolder<String> message) {
		String user = (String) info.get("user");
		String password = (String) info.get("password");
		String role = (String) info.get("role");
		try {
			// Only a null password is refused, so an empty one is accepted. The role may be null.
			if (user == null || user.length() == 0 || user.contains("=") || password == null) {
				message.value = messages.getString("MSG_INVALID_USER");
				return false;
			}
			Properties users = loadUsers();
			// Names are matched exactly and case-sensitively. A duplicate leaves the file
			// untouched.
			if (users.containsKey(user)) {
				message.value = MessageFormat.format(messages.getString("MSG_USER_EXISTS"), user);
				return false;
			}
			// Semicolons are stripped from the role so that the first ';' always ends it. Role
			// "a;b" with password "x" is stored as "ab;x", and a null role gives ";x".
			users.setProperty(user, (role == null ? "" : role.replace(";", "")) + ";" + password);
			saveUsers(users);
			return true;
		} catch (IOException e) {
			// Any read or write failure is reported through message with the IOException's text,
			// and the call returns false.
			message.value = e.getMessage();
			return false;
		}
	}

	public synchronized boolean removeUser(String user, VariantHolder<String> message) {
		try {
			Properties users = loadUsers();
			// Null is tested first because Properties, a Hashtable, throws on remove(null). A null
			// return from remove means the name was not present.
			if (user == null || users.remove(user) == null) {
				message.value = MessageFormat.format(messages.getString("MSG_UNKNOWN_USER"), user);
				return false;
			}
			saveUsers(users);
			return true;
		} catch (IOException e) {
			message.value = e.getMessage();
			return false;
		}
	}

	/**
	 * Builds a NAME/ROLE record set from the file. Passwords are left out.
	 */
	public boolean listUser(VariantHolder<RecordSet> users, VariantHolder<String> message) {
		try {
			Properties p = loadUsers();
			RecordFormat format = new RecordFormat("USER", "Users");
			format.appendField(new RecordFieldFormat("NAME", "Name", RecordFieldFormat.TYPE_VARCHAR, 60, 0));
			format.appendField(new RecordFieldFormat("ROLE", "Role", RecordFieldFormat.TYPE_VARCHAR, 30, 0));
			RecordSet set = new RecordSet(format);
			set.setTrace(false);
			// The TreeSet sorts the names, so rows come out alphabetically whatever the table's
			// hash order.
			for (String name : new TreeSet<String>(p.stringPropertyNames())) {
				Record record = set.append();
				record.getField("NAME").setString(name);
				String entry = p.getProperty(name);
				// Math.max keeps an entry without ';' from failing: indexOf -1 becomes
				// substring(0, 0), an empty role. "admin;x" gives "admin".
				record.getField("ROLE").setString(entry.substring(0, Math.max(0, entry.indexOf(';'))));
			}
			users.value = set;
			return true;
		} catch (IOException e) {
			message.value = e.getMessage();
			return false;
		}
	}

	/**
	 * A missing file yields an empty table rather than an error, so the first addUser creates the
	 * file. The lock here is the class, not the instance lock that addUser and removeUser hold.
	 */
	private static synchronized Properties loadUsers() throws IOException {
		Properties users = new Properties();
		File file = new File(LaunchDirectory.getFileName(USER_FILE_NAME));
		if (file.exists()) {
			InputStream in = new FileInputStream(file);
			try {
				users.load(in);
			} finally {
				in.close();
			}
		}
		return users;
	}

	private static synchronized void saveUsers(Properties users) throws IOException {
		// Truncates and rewrites the whole file. Properties.store also writes a date comment under
		// the given header.
		OutputStream out = new FileOutputStream(LaunchDirectory.getFileName(USER_FILE_NAME));
		try {
			users.store(out, "The users of the server: name=role;password");
		} finally {
			out.close();
		}
	}
}
