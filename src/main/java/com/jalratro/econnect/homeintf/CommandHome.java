package com.jalratro.econnect.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;

import java.util.HashMap;

/**
 * Runs a command line of the console.
 */
public interface CommandHome {
	/**
	 * @param line the command and its switches
	 * @param output the text the command gives
	 * @param attributes the attributes of the caller
	 * @param message why the command failed
	 */
	public boolean execute(String line, VariantHolder<String> output, VariantHolder<HashMap<String, Object>> attributes,
			VariantHolder<String> message);
}
