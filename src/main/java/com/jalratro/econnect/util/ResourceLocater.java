/*
 * Opens a named resource, first as a file at the path LaunchDirectory.getFileName gives, then from
 * the class path if that throws anything; the result is null when neither source has it.
 */
package com.jalratro.econnect.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceLocater {

	/**
	 * 
	 * @param name resource name
	 * @return InputStream of the resource
	 */
	public static InputStream loadStream(String name) {
		InputStream is = null;
		try{
			is = new FileInputStream(LaunchDirectory.getFileName(name));
		} catch(Throwable t) {
			if(is != null) {
				try {
					is.close();
				} catch(IOException e) {}
			}
			is = null;
		}
		if(is == null) {
			is = ResourceLocater.class.getClassLoader().getResourceAsStream(name);
		}
		return is;
	}
	
}
