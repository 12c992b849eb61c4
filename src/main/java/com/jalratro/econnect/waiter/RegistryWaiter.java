/*
 * Decides a sign-in in a fixed order. A request flagged as a service link must carry the manager
 * password as its certificate. Otherwise a password equal to the manager password makes an
 * administrator. Otherwise the user's stored password from KernelPlugInWaiter must match. On
 * success it counts the machine, optionally returns the server name, and passes a copy of the
 * request to the session's own signIn. The copy lacks the secrets and carries the role flags only
 * as set here. signOut passes the given map, or an empty one.
 */
package com.jalratro.econnect.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.homeintf.RegistryHome;
import com.jalratro.econnect.session.MeetingContainable;
import com.jalratro.econnect.session.SessionWaiter;

import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * The registry: signs the caller of its session in, as a user of the kernel plug-in with the
 * user's password, as an administrator with the server's manager_password, or as a service link
 * whose certificate is the manager_password; and signs it out.
 */
public class RegistryWaiter extends SessionWaiter implements RegistryHome {
	private static ResourceBundle messages = ResourceBundle.getBundle(RegistryWaiter.class.getPackage().getName() + ".Res");

	public boolean signIn(HashMap<String, Object> info, VariantHolder<HashMap<String, Object>> meeting,
			VariantHolder<String> message) {
		MeetingContainable server = getSession().getOwner().getOwner();
		// Without an owner or a manager_password this is "", and the length checks below then
		// refuse both the link and the administrator path.
		String managerPassword = server != null ? server.getParameters().getProperty(MeetingContainable.PM_MANAGER_PASSWORD, "") : "";
		String user = (String) info.get("user");
		// A copy, so the caller's map is untouched. Password and certificate never reach the
		// session, and the two flags come back only if the matching branch sets them.
		HashMap<String, Object> params = new HashMap<String, Object>(info);
		params.remove("password");
		params.remove("certificate");
		params.remove("isAdministrator");
		params.remove("isServiceLink");
		boolean accepted;
		try {
			if (Boolean.TRUE.equals(info.get("isServiceLink"))) {
				// A service link never falls back to a user password. A wrong certificate simply
				// refuses.
				accepted = managerPassword.length() > 0 && managerPassword.equals(info.get("certificate"));
				params.put("isServiceLink", true);
			} else if (managerPassword.length() > 0 && managerPassword.equals(info.get("password"))) {
				accepted = true;
				params.put("isAdministrator", true);
			} else {
				String password = KernelPlugInWaiter.getPassword(user);
				accepted = password != null && password.equals(info.get("password"));
			}
		} catch (Exception e) {
			message.value = e.getMessage();
			return false;
		}
		// Even an accepted check is refused without a user name, for example a service link that
		// sent no "user".
		if (!accepted || user == null || user.length() == 0) {
			message.value = messages.getString("MSG_SIGN_IN_REFUSED");
			return false;
		}
		// Counted before the session's signIn, which can still fail.
		KernelPlugInWaiter.machineSignedIn((String) info.get("machineId"));
		if (meeting != null) {
			HashMap<String, Object> about = new HashMap<String, Object>();
			about.put("server_name", server != null ? server.getName() : "");
			meeting.value = about;
		}
		return getSession().signIn(params, new HashMap<String, Object>(), message);
	}

	public boolean signOut(VariantHolder<HashMap<String, Object>> info, VariantHolder<String> message) {
		return getSession().signOut(info != null && info.value != null ? info.value : new HashMap<String, Object>(), message);
	}
}
