package com.jalratro.econnect.homeintf;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.server.Service;

import java.util.Date;
import java.util.HashMap;

/**
 * The kernel plug-in of the server: its users, its clock, the counts its licence limits, and the
 * hooks of its services.
 */
public interface KernelPlugInHome {
	/** Called when the service starts; a false result is logged with the reason. */
	public boolean initializeService(Service service, VariantHolder<String> reason);

	/** Called when the service has stopped. */
	public boolean cleanUpService(Service service, VariantHolder<String> reason);

	/** Called by the licence guard of the service; a false result closes it. */
	public boolean checkUpService(Service service, VariantHolder<String> reason);

	/** The current time for the service. */
	public Date now(Service service) throws Exception;

	/**
	 * One of the counts the licence limits, like getMachineCount; failure is thrown rather than
	 * reported in a message.
	 */
	public int getUserCount() throws Exception;

	/** The number of machines whose users signed in. */
	public int getMachineCount() throws Exception;

	/**
	 * @param info "user", "password" and "role"
	 */
	public boolean addUser(HashMap<String, Object> info, VariantHolder<String> message);

	/**
	 * The reason for a failure comes back through message rather than as an exception, unlike the
	 * counts above.
	 */
	public boolean removeUser(String user, VariantHolder<String> message);

	/** The users as a record set of NAME and ROLE. */
	public boolean listUser(VariantHolder<RecordSet> users, VariantHolder<String> message);
}
