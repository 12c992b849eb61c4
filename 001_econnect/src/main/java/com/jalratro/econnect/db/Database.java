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
	private final String dbms;
	private boolean closed = false;
	private boolean locked = false;

	/** The statements prepared on this connection and not closed yet. */
	final Vector<Statement> preparedStatements = new Vector<Statement>();

	/** Whether the connection can go back to its pool; an SQL error or a cancel clears it. */
	boolean valid = true;

	Database(DatabasePool pool, Connection connection) throws SQLException {
		this.pool = pool;
		this.connection = connection;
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
		StringBuilder sb = new StringBuilder();
		SymbolParser symbols = new SymbolParser(sql);
		int last = 0;
		while (symbols.find()) {
			String symbol = symbols.getNet().toUpperCase();
			int end = symbols.getEndIndex();
			String replacement = null;
			if (symbol.equals("+")) {
				replacement = "||";
			} else if (symbol.startsWith("STRTO")) {
				SymbolParser argument = new SymbolParser(sql, '(', ')');
				argument.moveTo(end);
				if (argument.find() && sql.substring(end, argument.getBeginIndex()).trim().length() == 0) {
					String value = parseSql(dbms, argument.getNet());
					end = argument.getEndIndex();
					if (symbol.equals("STRTODATE")) {
						replacement = "TO_DATE(" + value + ", 'YYYYMMDD')";
					} else if (symbol.equals("STRTOTIME")) {
						replacement = "CAST(TO_TIMESTAMP(" + value + ", 'HH24MISS') AS TIME)";
					} else if (symbol.equals("STRTODATETIME")) {
						replacement = "TO_TIMESTAMP(" + value + ", 'YYYYMMDDHH24MISS')";
					}
				}
			}
			if (replacement != null) {
				sb.append(sql, last, symbols.getBeginIndex()).append(replacement);
				last = end;
				symbols.moveTo(end);
			}
		}
		return sb.append(sql.substring(last)).toString();
	}

	/**
	 * Starts a transaction: the connection stops committing each statement.
	 */
	public void lockTx() throws SQLException {
		if (!locked) {
			connection.setAutoCommit(false);
			locked = true;
		}
	}

	/**
	 * Ends the transaction that lockTx started, if any.
	 */
	public void unlockTx(boolean commit) throws SQLException {
		if (locked) {
			locked = false;
			try {
				if (commit) {
					connection.commit();
				} else {
					connection.rollback();
				}
			} catch (SQLException e) {
				valid = false;
				throw e;
			} finally {
				connection.setAutoCommit(true);
			}
		}
	}

	public void close() throws SQLException {
		if (closed) {
			return;
		}
		closed = true;
		for (Statement statement : preparedStatements.toArray(new Statement[0])) {
			try {
				statement.close();
			} catch (SQLException e) {
				valid = false;
			}
		}
		preparedStatements.clear();
		try {
			unlockTx(false);
			if (!connection.getAutoCommit()) {
				connection.rollback();
				connection.setAutoCommit(true);
			}
		} catch (SQLException e) {
			valid = false;
		}
		pool.release(connection, valid);
	}

	public boolean isClosed() throws SQLException {
		return closed || connection.isClosed();
	}

	public void abort(Executor a0) throws SQLException {
		connection.abort(a0);
	}

	public void clearWarnings() throws SQLException {
		connection.clearWarnings();
	}

	public void commit() throws SQLException {
		connection.commit();
	}

	public Array createArrayOf(String a0, Object[] a1) throws SQLException {
		return connection.createArrayOf(a0, a1);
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

	public Statement createStatement(int a0, int a1) throws SQLException {
		return connection.createStatement(a0, a1);
	}

	public Statement createStatement(int a0, int a1, int a2) throws SQLException {
		return connection.createStatement(a0, a1, a2);
	}

	public Struct createStruct(String a0, Object[] a1) throws SQLException {
		return connection.createStruct(a0, a1);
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

	public String getClientInfo(String a0) throws SQLException {
		return connection.getClientInfo(a0);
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

	public boolean isValid(int a0) throws SQLException {
		return connection.isValid(a0);
	}

	public boolean isWrapperFor(Class<?> a0) throws SQLException {
		return connection.isWrapperFor(a0);
	}

	public String nativeSQL(String a0) throws SQLException {
		return connection.nativeSQL(a0);
	}

	public CallableStatement prepareCall(String a0) throws SQLException {
		return connection.prepareCall(a0);
	}

	public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException {
		return connection.prepareCall(a0, a1, a2);
	}

	public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException {
		return connection.prepareCall(a0, a1, a2, a3);
	}

	public PreparedStatement prepareStatement(String a0) throws SQLException {
		return connection.prepareStatement(a0);
	}

	public PreparedStatement prepareStatement(String a0, int a1) throws SQLException {
		return connection.prepareStatement(a0, a1);
	}

	public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException {
		return connection.prepareStatement(a0, a1);
	}

	public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException {
		return connection.prepareStatement(a0, a1);
	}

	public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException {
		return connection.prepareStatement(a0, a1, a2);
	}

	public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException {
		return connection.prepareStatement(a0, a1, a2, a3);
	}

	public void releaseSavepoint(Savepoint a0) throws SQLException {
		connection.releaseSavepoint(a0);
	}

	public void rollback() throws SQLException {
		connection.rollback();
	}

	public void rollback(Savepoint a0) throws SQLException {
		connection.rollback(a0);
	}

	public void setAutoCommit(boolean a0) throws SQLException {
		connection.setAutoCommit(a0);
	}

	public void setCatalog(String a0) throws SQLException {
		connection.setCatalog(a0);
	}

	public void setClientInfo(Properties a0) throws SQLClientInfoException {
		connection.setClientInfo(a0);
	}

	public void setClientInfo(String a0, String a1) throws SQLClientInfoException {
		connection.setClientInfo(a0, a1);
	}

	public void setHoldability(int a0) throws SQLException {
		connection.setHoldability(a0);
	}

	public void setNetworkTimeout(Executor a0, int a1) throws SQLException {
		connection.setNetworkTimeout(a0, a1);
	}

	public void setReadOnly(boolean a0) throws SQLException {
		connection.setReadOnly(a0);
	}

	public Savepoint setSavepoint() throws SQLException {
		return connection.setSavepoint();
	}

	public Savepoint setSavepoint(String a0) throws SQLException {
		return connection.setSavepoint(a0);
	}

	public void setSchema(String a0) throws SQLException {
		connection.setSchema(a0);
	}

	public void setTransactionIsolation(int a0) throws SQLException {
		connection.setTransactionIsolation(a0);
	}

	public void setTypeMap(Map<String, Class<?>> a0) throws SQLException {
		connection.setTypeMap(a0);
	}

	public <T> T unwrap(Class<T> a0) throws SQLException {
		return connection.unwrap(a0);
	}
}
