package com.jalratro.econnect.util;

import java.io.File;
import java.util.Arrays;

/**
 * Lists the files of the launch directory, whose names ResourceLocater can open.
 */
public class LaunchPath {

	/**
	 * @param suffix file name ending, such as ".svc"
	 * @return the sorted bare names of the files in the launch directory that end with suffix
	 */
	public static String[] listFileNames(final String suffix) {
		String[] names = new File(LaunchDirectory.getDirectory()).list();
		// list() gives null when the directory cannot be read, and this returns an empty array
		// instead.
		if(names == null) return new String[0];
		names = Arrays.stream(names).filter(n -> n.endsWith(suffix)
				&& new File(LaunchDirectory.getFileName(n)).isFile()).sorted().toArray(String[]::new);
		return names;
	}

}
