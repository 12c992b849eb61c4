/*
 * Keeps a process-wide registry of DatabasePool objects, one for each .ds file listed by
 * LaunchPath, built once when the class loads. Callers ask for a connection by data source name
 * and receive it from that pool, while clear empties one pool or every pool.
 */
package com.jalratro.econnect.db;

import com.jalratro.econnect.util.LaunchPath;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ResourceBundle;

public class DataMall {
    private static Hashtable<String, DatabasePool> pools = new
            Hashtable<String, DatabasePool>();
    private static ResourceBundle messages;

    static {
        messages = ResourceBundle.getBundle(
                DataMall.class.getPackage().getName() + ".Res");
        ArrayList<String> files = new ArrayList<String>();
        for (String file : LaunchPath.listFileNames(".ds")) {
            // Drops the three-character .ds suffix, so orders.ds becomes the data source name
            // orders.
            files.add(file.substring(0, file.length() - 3));
        }
        for (String dataSource : files) {
            try {
                pools.put(dataSource,
                          new DatabasePool(dataSource));
            } catch (Throwable e) {
                // A data source whose pool fails to build is printed and left out, so later
                // lookups for it throw.
                System.out.println(e.getMessage());
            }
        }
    }

    public static void clear(String dataSource) {
        DatabasePool pool = pools.get(dataSource);
        if (pool != null) {
            pool.clear();
        }
    }

    public static void clear() {
        for (String dataSource : pools.keySet()) {
            clear(dataSource);
        }
    }

    public static Hashtable<String, DatabasePool> getPools() {
        // Returns the live map, so any changes callers make affect every later lookup.
        return pools;
    }

    public static Connection getConnection(String dataSource) throws
            SQLException {
        DatabasePool pool = dataSource == null ? null : pools.get(dataSource);
        if (pool == null) {
            throw new SQLException(MessageFormat.format(messages.getString("MSG_UNKNOWN_OR_INVALID_DATA_SOURCE"), dataSource));
        }
        return pool.getConnection();
    }
}
