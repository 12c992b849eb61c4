package com.jalratro.econnect.util;

import java.net.InetAddress;

/**
 * STAND-IN for the machine fingerprint of the licence, which can not be had. It reports plain
 * values read from this machine: its host name, and its operating system and architecture.
 */
public class MachineInformation {
	private static final MachineInformation instance = new MachineInformation();
	private final String id;
	private final String gene;

	private MachineInformation() {
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			host = "localhost";
		}
		id = host;
		gene = System.getProperty("os.name") + ":" + System.getProperty("os.arch") + "@" + host;
	}

	public static MachineInformation getInstance() {
		return instance;
	}

	/** The host name. */
	public String getId() {
		return id;
	}

	/** The operating system, architecture and host name. */
	public String getGene() {
		return gene;
	}
}
