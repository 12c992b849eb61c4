package com.jalratro.econnect.waiter;

import java.util.HashMap;

import com.jalratro.econnect.dataformat.VariantHolder;

/** The deployer's command of the tests, named in the test command.map. */
public class HelloCommand implements ExternalCommand {
	/**
	 * Always succeeds and leaves message and attributes untouched, e.g. "hi" with "ann" gives "hi
	 * says hello to ann".
	 */
	public boolean execute(String command, String arguments, VariantHolder<String> output,
			VariantHolder<HashMap<String, Object>> attributes, VariantHolder<String> message) {
		output.value = command + " says hello to " + arguments;
		return true;
	}
}
