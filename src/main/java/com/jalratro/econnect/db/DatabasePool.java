package com.jalratro.econnect.db;

import com.jalratro.econnect.util.Pool;
import com.jalratro.econnect.util.ResourceLocater;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The pooled connections of a data source. The data source &lt;name&gt; is described by the file
 * &lt;name&gt;.ds: url, user, password, pool_size (most idle connections kept, -1 for no limit),
 * life_period (milliseconds an idle connection is kept, -1 for ever), and the keys that
 * ConnectionFactory applies; all of them also go to the JDBC driver.
 */
public class DatabasePool {
	private final String name;
	private Pool<Connection> pool;
	/**
	 * Connections handed out and not yet released.
	 */
	private final AtomicInteger activeCount = new AtomicInteger();

	public DatabasePool(String dataSourceName) throws Exception {
		this.name = dataSourceName;
		this.pool = newPool();
	}

	private Pool<Connection> newPool() throws Exception {
		Properties info = new Properties();
		// A missing file gives FileNotFoundException.
		InputStream in = ResourceLocater.loadStream(name + ".ds");
		if (in == null) {
			throw new FileNotFoundException(name + ".ds");
		}
		try {
			info.load(in);
		} finally {
			in.close();
		}
		// A non-numeric pool_size or life_period throws NumberFormatException. The whole file, url
		// included, goes to ConnectionFactory, and the last argument closes the connections the
		// pool drops, ignoring errors.
		return new Pool<Connection>(Integer.parseInt(info.getProperty("pool_size", "-1").trim()),
				Integer.parseInt(info.getProperty("life_period", "-1").trim()),
				new ConnectionFactory(info.getProperty("url"), info), o -> {
					try {
						((Connection) o).close();
					} catch (SQLException e) {
					}
				});
	}

	public String getName() {
		return name;
	}

	/**
	 * @return an idle connection of the pool, or a new one; closing it gives it back
	 */
	public Connection getConnection() throws SQLException {
		Connection connection;
		try {
			connection = pool.pop();
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(e.getMessage(), e);
		}
		// Counted before wrapping and decremented in release.
		activeCount.incrementAndGet();
		return new Database(this, connection);
	}

	/**
	 * Takes back a connection that a Database handed out; one that is no longer valid is closed.
	 */
	void release(Connection connection, boolean valid) {
		activeCount.decrementAndGet();
		if (valid) {
			// Goes into the current pool, which after reset is the new one.
			pool.push(connection);
		} else {
			try {
				connection.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Closes the idle connections.
	 */
	public void clear() {
		pool.clear();
	}

	/**
	 * Reads the data source file again and closes the idle connections; the connections handed
	 * out go back to the new pool.
	 */
	public void reset() throws Exception {
		Pool<Connection> old = pool;
		// The new pool is built first, so a failing read of the file leaves the old pool in place.
		pool = newPool();
		old.close();
	}

	public int getActiveCount() {
		return activeCount.get();
	}

	public int getPooledCount() {
		return pool.getPooledCount();
	}
}
