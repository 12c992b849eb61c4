package com.jalratro.econnect.util;

import java.io.File;

/**
 * The launch directory: the working directory the program was started in, where its
 * configuration files are looked up first.
 */
public class LaunchDirectory {

	public static String getDirectory() {
		// user.dir is the working directory at startup. Setting that property changes this result.
		return System.getProperty("user.dir");
	}

	/**
	 * @param name file name
	 * @return path of the file in the launch directory
	 */
	public static String getFileName(String name) {
		return new File(getDirectory(), name).getPath();
	}

}
