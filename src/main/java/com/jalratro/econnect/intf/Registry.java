package com.jalratro.econnect.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

/**
 * Signs the callers of a session in and out.
 */
public interface Registry {
	/**
	 * @param info "user" and "password", or for a service link "user", "certificate" and
	 *            "isServiceLink" true
	 * @param meeting what the server tells of itself to the one signed in
	 * @param message why the sign-in was refused
	 */
	public boolean signIn(HashMap<String, Object> info, VariantHolder<HashMap<String, Object>> meeting,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * Mirrors signIn: a false return means the sign-out was refused, and message gives the reason.
	 */
	public boolean signOut(VariantHolder<HashMap<String, Object>> info, VariantHolder<String> message)
			throws RemoteException;
}
