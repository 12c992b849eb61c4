/*
 * Opens JDBC connections through DriverManager from a fixed URL and property set. It then applies
 * optional holdability and transaction isolation settings, read from the same properties, before
 * returning each connection as the ObjectFactory product.
 */
package com.jalratro.econnect.db;

import com.jalratro.econnect.util.ObjectFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Connection factory
 */
public class ConnectionFactory
        implements ObjectFactory<Connection> {
    private String url;
    private Properties info;

    public ConnectionFactory(String url, Properties info) {
        this.url = url;
        this.info = info;
    }

    @Override
    public Connection getObjectInstance() throws SQLException {
        // The same properties go to the driver and then to applyProperties, so the holdability and
        // transaction_isolation keys travel alongside the driver's own settings.
        Connection connection = DriverManager.getConnection(url, info);
        applyProperties(connection, info);
        return connection;
    }

    /**
     * Holdability must match its constant name exactly, while isolation names are compared
     * ignoring case; an absent or unrecognised value leaves the driver default untouched.
     */
    static void applyProperties(Connection connection, Properties info) {
        String holdability = info.getProperty("holdability");
        try {
            if (holdability != null) {
                if (holdability.equals("HOLD_CURSORS_OVER_COMMIT")) {
                    connection.setHoldability(
                            ResultSet.HOLD_CURSORS_OVER_COMMIT);
                } else if (holdability.equals("CLOSE_CURSORS_AT_COMMIT")) {
                    connection.setHoldability(
                            ResultSet.CLOSE_CURSORS_AT_COMMIT);
                }
            }

            String transaction_isolation = info.getProperty(
                    "transaction_isolation");
            if (transaction_isolation != null &&
                    transaction_isolation.length() > 0) {
                // -1 marks no match, so for example "read_committed" maps to
                // TRANSACTION_READ_COMMITTED, while an unlisted name such as "DIRTY" skips the
                // setter below.
                int isolation = -1;
                if (transaction_isolation.equalsIgnoreCase("NONE")) {
                    isolation = Connection.TRANSACTION_NONE;
                } else if (transaction_isolation.equalsIgnoreCase(
                        "READ_UNCOMMITTED")) {
                    isolation = Connection.TRANSACTION_READ_UNCOMMITTED;
                } else if (transaction_isolation.equalsIgnoreCase(
                        "READ_COMMITTED")) {
                    isolation = Connection.TRANSACTION_READ_COMMITTED;
                } else if (transaction_isolation.equalsIgnoreCase(
                        "REPEATABLE_READ")) {
                    isolation = Connection.TRANSACTION_REPEATABLE_READ;
                } else if (transaction_isolation.equalsIgnoreCase(
                        "SERIALIZABLE")) {
                    isolation = Connection.TRANSACTION_SERIALIZABLE;
                }
                if (isolation >= 0) {
                    connection.setTransactionIsolation(isolation);
                }
            }
        } catch (Throwable e) {
            // Any failure while applying settings is only printed, so getObjectInstance still
            // returns the open connection with whichever settings succeeded.
            System.out.println(e.getMessage());
        }
    }
}
