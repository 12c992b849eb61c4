package com.jalratro.econnect.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;

import java.util.HashMap;

/**
 * A command of the deployer's, run by the console command EC: command.map names its class, which
 * needs a public no-argument constructor.
 */
public interface ExternalCommand {
	/**
	 * Results come back through the output, attributes and message holders, not through the return
	 * value.
	 */
	public boolean execute(String command, String arguments, VariantHolder<String> output,
			VariantHolder<HashMap<String, Object>> attributes, VariantHolder<String> message);
}
