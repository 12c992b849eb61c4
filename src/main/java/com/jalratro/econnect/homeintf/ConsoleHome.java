package com.jalratro.econnect.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.intf.Console;
import com.jalratro.econnect.plant.TxBase;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * The console of the server, as the server's own waiters call it.
 */
@TxMode(TxBase.TX_NONE)
public interface ConsoleHome extends Console {
	/**
	 * Declared beside the inherited Console calls and under the same TX_NONE mode; failure text
	 * goes to message.
	 */
	public boolean traceService(String serviceName, VariantHolder<String> message) throws RemoteException;

	public boolean untraceService(String serviceName, VariantHolder<String> message) throws RemoteException;
}
