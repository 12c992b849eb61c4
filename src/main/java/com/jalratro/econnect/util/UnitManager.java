/*
 * Maps interface names to implementation class names, loaded once from the unit.map resource, and
 * creates instances by reflection. Load failures are printed and leave the map empty or partial.
 */
package com.jalratro.econnect.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * 构件管理器类
 */
public class UnitManager {
	public static final String unitMapFileName = "unit.map";
	private static Properties unitMap;

	static {
		unitMap = new Properties();
		InputStream stream = null;
		try {
			stream = ResourceLocater.loadStream(unitMapFileName);
			if (stream != null) {
				try {
					unitMap.load(stream);
				}
				catch (Throwable e) {
					System.out.println(e.getMessage());
				}
				try {
					stream.close();
				}
				catch (Throwable e) {}
			}
		}
		catch (Throwable e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Returns null when there is no non-empty mapping. Each call creates a new instance through
	 * the no-argument constructor.
	 */
	public static Object getUnit(Class<?> iClass) throws Exception {
		String unitImpl = unitMap.getProperty(iClass.getName());
		return (unitImpl != null && unitImpl.length() != 0) ?
			Class.forName(unitImpl).newInstance() : null;
	}
}
