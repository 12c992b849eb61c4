/*
 * Wraps a pooled JDBC connection, passing most Connection methods straight through to it. lockTx
 * and unlockTx bracket a transaction by switching auto-commit, and close closes the tracked
 * statements, rolls back anything left open and gives the connection to DatabasePool.release with
 * the valid flag, which any SQL error in that cleanup clears. parseSql is static and turns the
 * placeholders of the condition layer into SQL.
 */
package com.jalratro.econnect.db;

import com.jalratro.econnect.util.SymbolParser;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executor;

/**
 * A connection of a DatabasePool. Closing it closes the statements prepared on it and gives the
 * connection back to the pool, or drops it when an error left it in doubt. It also turns the
 * placeholders of the condition layer into the SQL of the database.
 */
public class Database implements Connection {
	private final DatabasePool pool;
	private final Connection connection;
	/**
	 * The product name is read once, when the connection is wrapped.
	 */
	private final String dbms;
	/**
	 * Makes close run once; later calls return at once.
	 */
	private boolean closed = false;
	/**
	 * True between lockTx and unlockTx, so a second lockTx does nothing and unlockTx without
	 * lockTx does nothing.
	 */
	private boolean locked = false;

	/** The statements prepared on this connection and not closed yet. */
	final Vector<Statement> preparedStatements = new Vector<Statement>();

	/** Whether the connection can go back to its pool; an SQL error or a cancel clears it. */
	boolean valid = true;

	Database(DatabasePool pool, Connection connection) throws SQLException {
		this.pool = pool;
		this.connection = connection;
		// Reading the product name goes through the metadata, so a failing connection throws here
		// and no wrapper is made.
		this.dbms = getDbms(connection);
	}

	public String getDbms() {
		return dbms;
	}

	/**
	 * @return the product name of the database, such as "PostgreSQL"
	 */
	public static String getDbms(Connection connection) throws SQLException {
		return connection.getMetaData().getDatabaseProductName();
	}

	/**
	 * Turns the placeholders that ConditionLeafNode writes, $STRTODATE$('yyyyMMdd'),
	 * $STRTOTIME$('HHmmss'), $STRTODATETIME$('yyyyMMddHHmmss') and the concatenation $+$, into SQL.
	 * Both PostgreSQL and Oracle take the SQL written here; placeholders outside quotes only are
	 * replaced.
	 */
	public static String parseSql(String dbms, String sql) {
		// sb collects the output; last is the index of sql up to which text has been copied.
		StringBuilder sb = new StringBuilder();
		SymbolParser symbols = new SymbolParser(sql);
		int last = 0;
		while (symbols.find()) {
			// The symbol is upper-cased, so placeholder names match in any case.
			String symbol = symbols.getNet().toUpperCase();
			int end = symbols.getEndIndex();
			String replacement = null;
			if (symbol.equals("+")) {
				replacement = "||";
			} else if (symbol.startsWith("STRTO")) {
				// A second parser looks for the parenthesised argument from the end of the
				// placeholder on.
				SymbolParser argument = new SymbolParser(sql, '(', ')');
				argument.moveTo(end);
				// The argument counts only when nothing but whitespace lies between the
				// placeholder and its "("; otherwise no replacement is made.
				if (argument.find() && sql.substring(end, argument.getBeginIndex()).trim().length() == 0) {
					// The argument is parsed in turn, so placeholders inside it, such as $+$, are
					// replaced too.
					String value = parseSql(dbms, argument.getNet());
					end = argument.getEndIndex();
					if (symbol.equals("STRTODATE")) {
						replacement = "TO_DATE(" + value + ", 'YYYYMMDD')";
					} else if (symbol.equals("STRTOTIME")) {
						// The text is read as a timestamp with the pattern HH24MISS and cast to
						// TIME, so only the time of day is kept.
						replacement = "CAST(TO_TIMESTAMP(" + value + ", 'HH24MISS') AS TIME)";
					} else if (symbol.equals("STRTODATETIME")) {
						replacement = "TO_TIMESTAMP(" + value + ", 'YYYYMMDDHH24MISS')";
					}
				}
			}
			// A placeholder with no replacement, such as an unknown STRTO name or one without its
			// argument, stays in the text as written, since last does not move.
			if (replacement != null) {
				sb.append(sql, last, symbols.getBeginIndex()).append(replacement);
				last = end;
				// Moving the parser past the replaced text, argument included, keeps it from
				// finding symbols inside the argument a second time.
				symbols.moveTo(end);
			}
		}
		// Copies the text after the last replacement, or all of sql when nothing was replaced.
		return sb.append(sql.substring(last)).toString();
	}

	/**
	 * Starts a transaction: the connection stops committing each statement.
	 */
	public void lockTx() throws SQLException {
		if (!locked) {
			// With auto-commit off, statements stay in one transaction until unlockTx commits or
			// rolls it back.
			connection.setAutoCommit(false);
			locked = true;
		}
	}

	/**
	 * Ends the transaction that lockTx started, if any.
	 */
	public void unlockTx(boolean commit) throws SQLException {
		if (locked) {
			// Cleared first, so even a failed commit ends the transaction state and a second
			// unlockTx does nothing.
			locked = false;
			try {
				if (commit) {
					connection.commit();
				} else {
					connection.rollback();
				}
			} catch (SQLException e) {
				// A failed commit or rollback leaves the connection in doubt, so close will not
				// give it back as valid.
				valid = false;
				throw e;
			} finally {
				// Auto-commit comes back even when commit or rollback failed; an exception thrown
				// here replaces the one from the catch.
				connection.setAutoCommit(true);
			}
		}
	}

	public void close() throws SQLException {
		if (closed) {
			return;
		}
		closed = true;
		// Closes each tracked statement over an array copy; one that fails marks the connection
		// invalid, yet the rest are still closed.
		for (Statement statement : preparedStatements.toArray(new Statement[0])) {
			try {
				statement.close();
			} catch (SQLException e) {
				valid = false;
			}
		}
		preparedStatements.clear();
		try {
			// Rolls back a transaction that lockTx left open.
			unlockTx(false);
			// Also rolls back when auto-commit was turned off through setAutoCommit rather than
			// lockTx.
			if (!connection.getAutoCommit()) {
				connection.rollback();
				connection.setAutoCommit(true);
			}
		} catch (SQLException e) {
			// Any SQL error in the cleanup keeps the connection from going back to the pool as
			// valid.
			valid = false;
		}
		// Reached after any cleanup error too, so the pool always gets the connection back with
		// the outcome in valid.
		pool.release(connection, valid);
	}

	public boolean isClosed() throws SQLException {
		// Reports closed once this wrapper was closed, whatever the state of the pooled
		// connection.
		return closed || connection.isClosed();
	}

	public void abort(Executor executor) throws SQLException {
		connection.abort(executor);
	}

	public void clearWarnings() throws SQLException {
		connection.clearWarnings();
	}

	public void commit() throws SQLException {
		// Goes straight to the connection and leaves locked and valid as they are.
		connection.commit();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return connection.createArrayOf(typeName, elements);
	}

	public Blob createBlob() throws SQLException {
		return connection.createBlob();
	}

	public Clob createClob() throws SQLException {
		return connection.createClob();
	}

	public NClob createNClob() throws SQLException {
		return connection.createNClob();
	}

	public SQLXML createSQLXML() throws SQLException {
		return connection.createSQLXML();
	}

	public Statement createStatement() throws SQLException {
		return connection.createStatement();
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return connection.createStatement(resultSetType, resultSetConcurrency);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return connection.createStruct(typeName, attributes);
	}

	public boolean getAutoCommit() throws SQLException {
		return connection.getAutoCommit();
	}

	public String getCatalog() throws SQLException {
		return connection.getCatalog();
	}

	public Properties getClientInfo() throws SQLException {
		return connection.getClientInfo();
	}

	public String getClientInfo(String name) throws SQLException {
		return connection.getClientInfo(name);
	}

	public int getHoldability() throws SQLException {
		return connection.getHoldability();
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return connection.getMetaData();
	}

	public int getNetworkTimeout() throws SQLException {
		return connection.getNetworkTimeout();
	}

	public String getSchema() throws SQLException {
		return connection.getSchema();
	}

	public int getTransactionIsolation() throws SQLException {
		return connection.getTransactionIsolation();
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return connection.getTypeMap();
	}

	public SQLWarning getWarnings() throws SQLException {
		return connection.getWarnings();
	}

	public boolean isReadOnly() throws SQLException {
		return connection.isReadOnly();
	}

	public boolean isValid(int timeout) throws SQLException {
		return connection.isValid(timeout);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return connection.isWrapperFor(iface);
	}

	public String nativeSQL(String sql) throws SQLException {
		return connection.nativeSQL(sql);
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		return connection.prepareCall(sql);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return connection.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		// The statement is returned without being added to preparedStatements here.
		return connection.prepareStatement(sql);
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return connection.prepareStatement(sql, autoGeneratedKeys);
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return connection.prepareStatement(sql, columnIndexes);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return connection.prepareStatement(sql, columnNames);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		connection.releaseSavepoint(savepoint);
	}

	public void rollback() throws SQLException {
		connection.rollback();
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		connection.rollback(savepoint);
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// Leaves locked as it is; close still rolls back when auto-commit is left off.
		connection.setAutoCommit(autoCommit);
	}

	public void setCatalog(String catalog) throws SQLException {
		connection.setCatalog(catalog);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		connection.setClientInfo(properties);
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		connection.setClientInfo(name, value);
	}

	public void setHoldability(int holdability) throws SQLException {
		connection.setHoldability(holdability);
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		connection.setNetworkTimeout(executor, milliseconds);
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		connection.setReadOnly(readOnly);
	}

	public Savepoint setSavepoint() throws SQLException {
		return connection.setSavepoint();
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		return connection.setSavepoint(name);
	}

	public void setSchema(String schema) throws SQLException {
		connection.setSchema(schema);
	}

	public void setTransactionIsolation(int level) throws SQLException {
		connection.setTransactionIsolation(level);
	}

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		connection.setTypeMap(map);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return connection.unwrap(iface);
	}
}
