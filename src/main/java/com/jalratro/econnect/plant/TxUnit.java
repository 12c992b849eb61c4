/*
 * Hands out database connections by data source name, falling back to the thread's default name.
 * With no transaction bound to the thread, each call returns a fresh connection from DataMall.
 * With one bound, connections are cached per name inside it and locked unless its mode is TX_NONE.
 * They are later released together with unlockTx(true) on commit or unlockTx(false) on rollback,
 * then closed.
 */
package com.jalratro.econnect.plant;

import com.jalratro.econnect.db.DataMall;
import com.jalratro.econnect.db.Database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

public class TxUnit extends TxBase {
	public static Connection getConnection(String dataSourceName)
			throws SQLException {

		if (dataSourceName == null || dataSourceName.length() == 0) {
			dataSourceName = defaultDs.get();

			if (dataSourceName == null || dataSourceName.length() == 0) {
				throw new SQLException("Default database hasn't been set.");
			}
		}

		TxUnit txUnit = (TxUnit) TxUnit.getCurrent();

		if (txUnit == null) {
			return (Database) DataMall.getConnection(dataSourceName);
		}

		Database unit = txUnit.databases.get(dataSourceName);

		// The first request for a name inside a transaction opens and caches the connection, so
		// later requests in that transaction get the same object.
		if (unit == null) {
			unit = (Database) DataMall.getConnection(dataSourceName);
			txUnit.databases.put(dataSourceName, unit);
			if (txUnit.txMode != TX_NONE) {
				unit.lockTx();
			}
		}

		return unit;
	}

	public static Connection getConnection() throws SQLException {
		return getConnection(null);
	}

	private Hashtable<String, Database> databases = new Hashtable<String, Database>();

	public TxUnit(int txMode) {
		super(txMode);
	}

	@Override
	void commit() throws SQLException {
		if (txMode == TX_NONE)
			return;

		if (rollbacked || Thread.currentThread().isInterrupted()) {
			rollback();

			return;
		}

		// If unlockTx(true) throws on one connection, the remaining ones are not committed, but
		// the finally still releases and closes every cached connection.
		try {
			Enumeration<?> keys = databases.keys();

			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				Database unit = databases.get(key);
				if (unit != null) {
					unit.unlockTx(true);
				}
			}
		} finally {
			close();
		}
	}

	@Override
	void rollback() throws SQLException {
		if (txMode == TX_NONE)
			return;

		try {
			Enumeration<?> keys = databases.keys();

			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				Database unit = databases.get(key);
				if (unit != null) {
					try {
						unit.unlockTx(false);
					} catch (Throwable t) {

					}
				}
			}

		} finally {
			close();
		}

	}

	@Override
	public void close() {
		try {
			Enumeration<?> keys = databases.keys();

			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				Database unit = databases.get(key);

				if (unit != null) {
					try {
						unit.unlockTx(false);
					} catch (Throwable t) {
					}
					try {
						unit.close();
					} catch (Throwable t) {
					}
				}
			}
		} finally {
			// Clearing the map makes a second close, as the proxy handler does after commit or
			// rollback, find nothing left to release.
			databases.clear();
		}
	}

}
