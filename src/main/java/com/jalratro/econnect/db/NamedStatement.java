/*
 * Wraps a JDBC PreparedStatement so SQL can use named parameters such as :id. prepare scans the
 * text, replaces each name outside quoted literals with '?', and records the 1-based positions of
 * each name. It then passes the result through Database.parseSql and prepares it on the
 * connection. The typed setters look a name up and bind the value at every recorded position. The
 * execute methods register this object with InterruptableJobMonitor while the statement runs, and
 * they turn a thread interrupt into a SQLException; when the connection is a Database, the
 * statement is tracked in its preparedStatements and many failures set its valid field to false.
 */
package com.jalratro.econnect.db;

import com.jalratro.econnect.job.InterruptableJobMonitor;
import com.jalratro.econnect.job.JobInterruptable;

import java.net.URL;
import java.sql.Array;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * <p>
 * All SQL statement execution methods are not thread-safe.
 * </p>
 */
public class NamedStatement implements JobInterruptable {
    /**
     * Owner of every statement this object prepares; when it is a Database, it also tracks those
     * statements and holds the valid flag that failures set to false.
     */
    private java.sql.Connection connection = null;

    private String dbms;

    /**
     * The current driver statement; each prepare closes and replaces it, and it is null until the
     * first prepare.
     */
    private java.sql.PreparedStatement statement;

    /**
     * Maps a name, without its colon, to the 1-based '?' positions it occupies in jdbcSql, in
     * order of appearance; each prepare rebuilds it.
     */
    private HashMap<String, ArrayList<Integer>> parameterIndexes = new HashMap<String, ArrayList<Integer>>();

    /**
     * The caller's text exactly as given to the last prepare, with names and quotes untouched.
     */
    private String sql;

    /**
     * The text actually sent to prepareStatement, after named parameters are replaced and
     * Database.parseSql is applied.
     */
    private String jdbcSql;

    /**
     * A named parameter is a colon, not after another colon, followed by a letter or underscore,
     * then letters, digits, underscores or '$'. "::" and ":1" never match, so casts and positional
     * markers are left alone.
     */
    private static java.util.regex.Pattern parameterPattern = java.util.regex.Pattern
            .compile("(?<!:):[a-zA-Z_][0-9a-zA-Z_$]*");

    /**
     * Loaded once from the Res bundle in Database's package. It supplies MSG_SQL_INTERRUPTED and
     * MSG_UNKNOWN_PARAMETER; MessageFormat fills the parameter name into the second as its first
     * argument.
     */
    private static ResourceBundle messages = ResourceBundle.getBundle(Database.class
            .getPackage().getName()
            + ".Res");

    /**
     * Takes the dbms value from the Database itself when it can, and from the static
     * Database.getDbms otherwise; the value is fixed for the object's life and passed to parseSql
     * by every prepare.
     */
    public NamedStatement(java.sql.Connection connection) throws SQLException {
        this.connection = connection;
        if (connection instanceof Database) {
            this.dbms = ((Database) connection).getDbms();
        } else {
            this.dbms = Database.getDbms(connection);
        }
    }

    /**
     * Runs close when the object is garbage-collected, so a statement left open is released and
     * unregistered then; if close throws, super.finalize is not reached.
     */
    @Override
    protected void finalize() throws Throwable {
        this.close();

        super.finalize();
    }

    public String getDbms() {
        return this.dbms;
    }

    public String getSql() {
        return this.sql;
    }

    public String getJdbcSql() {
        return this.jdbcSql;
    }

    /**
     * Must run before any setter or no-argument execute, since they rely on the map and statement
     * built here. Example: SELECT * FROM t WHERE a = :id AND b = ':x' OR c = :id becomes SELECT *
     * FROM t WHERE a = ? AND b = ':x' OR c = ? before parseSql. id maps to [1, 2], and x gets no
     * entry because ':x' lies inside a literal.
     */
    public void prepare(String sql) throws SQLException {
        // Cleared first, so names from an earlier prepare never carry over into this one.
        this.parameterIndexes.clear();

        /*
         * Split the SQL into quoted and unquoted segments; named parameters
         * are replaced by '?' only outside of quoted text.
         */
        StringBuffer sb = new StringBuffer();
        // Counts the '?' markers across all unquoted segments, so positions keep rising through
        // the whole statement and match JDBC's 1-based numbering.
        int index = 0;
        boolean inString = false;
        // The quote that opened the current literal: a literal opened by ' ends only at ', and one
        // opened by a double quote ends only at a double quote.
        char stringCharacter = '\000';
        int nextStart = 0;
        String segment = "";
        // Runs to sql.length() inclusive. That extra step, with c set to '\000', forces the last
        // segment to be cut and written; for an empty string, this single step emits one empty
        // segment.
        for (int i = 0; i <= sql.length(); i++) {
            char c = i < sql.length() ? sql.charAt(i) : '\000';
            boolean cut = false;

            // Inside a literal the segment is cut at the closing quote, keeping the quote, so the
            // literal is copied unchanged. A doubled quote stands for the quote itself and does
            // not close the literal.
            if (inString) {
                if (c == stringCharacter && i + 1 < sql.length()
                        && sql.charAt(i + 1) == stringCharacter) {
                    // Example: in 'it''s' the first quote of the pair is seen here and i skips the
                    // second, so the literal stays open until the final quote.
                    i++;
                } else if (c == stringCharacter || i == sql.length()) {
                    // Math.min covers a literal still open at the end: when i equals the length, i
                    // + 1 would run past the string, so the rest is taken as it is.
                    segment = sql.substring(nextStart, Math.min(i + 1, sql.length()));
                    nextStart = i + 1;
                    cut = true;
                }
            } else {
                // Outside a literal the segment is cut just before an opening quote, or at the
                // end so trailing SQL is flushed. The opening quote then starts the next segment.
                if (c == '\'' || c == '"' || i == sql.length()) {
                    // At the end marker this stores '\000', which does no harm because the loop
                    // stops right after.
                    stringCharacter = c;
                    segment = sql.substring(nextStart, i);
                    nextStart = i;
                    cut = true;
                }
            }

            // Segments alternate between unquoted and quoted text, so every cut toggles inString,
            // even one that leaves an empty segment, as with SQL that starts with a quote.
            if (cut) {
                if (!inString) {
                    java.util.regex.Matcher m = parameterPattern
                            .matcher(segment);
                    while (m.find()) {
                        // Drops the leading colon, so :id is stored and looked up as id.
                        String parameterName = m.group().substring(1);
                        // A name used more than once keeps every position, and is bound at each.
                        if (!this.parameterIndexes.containsKey(parameterName))
                            this.parameterIndexes.put(parameterName, new ArrayList<Integer>());
                        this.parameterIndexes.get(parameterName).add(++index);
                    }
                    // replaceAll resets the matcher and rewrites the same matches in the same
                    // order as the loop above, so the n-th '?' written here is the n-th index just
                    // recorded.
                    sb.append(m.replaceAll("?"));
                } else {
                    sb.append(segment);
                }
                segment = "";
                inString = !inString;
            }
        }

        // The previous statement is closed and unregistered before the field is overwritten; once
        // replaced, it could no longer be reached to close.
        this.close();

        this.sql = sql;
        // Only the rewritten text with '?' markers goes through Database.parseSql, together with
        // the value from the constructor; getSql still returns the caller's original text.
        this.jdbcSql = Database.parseSql(this.dbms, sb.toString());
        // When the connection is a Database, the new statement is then added to its
        // preparedStatements, and close removes it again.
        this.statement = this.connection.prepareStatement(this.jdbcSql);

        /*
         * Register the prepared statement with the owning database connection.
         */
        if (this.connection instanceof Database) {
            ((Database) this.connection).preparedStatements.add(this.statement);
        }
    }

    /**
     * Can be interrupted.
     */
    public ResultSet executeQuery(String sql) throws SQLException {
        // Prepares and runs in one call. Any SQLException from prepare or from the run marks a
        // Database connection invalid before it is rethrown.
        try {
            this.prepare(sql);

            // executeQuery() registers again and deregisters in its own finally, so this frame's
            // finally deregisters a second time.
            InterruptableJobMonitor.register(this);
            return this.executeQuery();
        } catch (SQLException e) {
            if (this.connection instanceof Database) {
                ((Database) this.connection).valid = false;
            }
            throw e;
        } finally {
            // deregister runs on every exit, including when prepare threw before register was
            // reached.
            InterruptableJobMonitor.deregister();

            // Thread.interrupted() clears the interrupt flag as it reads it, so an interrupt is
            // reported once as a SQLException; if executeQuery() has already seen it, the flag is
            // clear by now.
            if (Thread.interrupted()) {
                if (this.connection instanceof Database) {
                    ((Database) this.connection).valid = false;
                }
                // Throwing from finally discards the ResultSet or exception that was on its way
                // out, so a run interrupted even after success ends in MSG_SQL_INTERRUPTED.
                throw new SQLException(messages.getString("MSG_SQL_INTERRUPTED"));
            }
        }
    }

    /**
     * Can be interrupted.
     */
    public ResultSet executeQuery() throws SQLException {
        // The statement is null until the first prepare, so this form cannot run before one.
        if (this.statement == null) {
            throw new SQLException("Statement hasn't been prepared yet.");
        }

        try {
            // register(this) hands this JobInterruptable to InterruptableJobMonitor for the length
            // of the driver call, and the deregister in finally ends that.
            InterruptableJobMonitor.register(this);
            return this.statement.executeQuery();
        } catch (SQLException e) {
            // A driver failure during the run marks the owning Database invalid, not only this
            // statement.
            if (this.connection instanceof Database) {
                ((Database) this.connection).valid = false;
            }
            throw e;
        } finally {
            InterruptableJobMonitor.deregister();

            if (Thread.interrupted()) {
                if (this.connection instanceof Database) {
                    ((Database) this.connection).valid = false;
                }
                throw new SQLException(messages.getString("MSG_SQL_INTERRUPTED"));
            }
        }
    }

    /**
     * Can be interrupted.
     */
    public int executeUpdate(String sql) throws SQLException {
        // Same flow as executeQuery(String), returning the update count from executeUpdate().
        try {
            this.prepare(sql);

            InterruptableJobMonitor.register(this);
            return this.executeUpdate();
        } catch (SQLException e) {
            if (this.connection instanceof Database) {
                ((Database) this.connection).valid = false;
            }
            throw e;
        } finally {
            InterruptableJobMonitor.deregister();

            if (Thread.interrupted()) {
                if (this.connection instanceof Database) {
                    ((Database) this.connection).valid = false;
                }
                throw new SQLException(messages.getString("MSG_SQL_INTERRUPTED"));
            }
        }
    }

    /**
     * Can be interrupted.
     */
    public int executeUpdate() throws SQLException {
        // Same guard, registration and interrupt handling as executeQuery(), with the driver's
        // update count as the result.
        if (this.statement == null) {
            throw new SQLException("Statement hasn't been prepared yet.");
        }

        try {
            InterruptableJobMonitor.register(this);
            return this.statement.executeUpdate();
        } catch (SQLException e) {
            if (this.connection instanceof Database) {
                ((Database) this.connection).valid = false;
            }
            throw e;
        } finally {
            InterruptableJobMonitor.deregister();

            if (Thread.interrupted()) {
                if (this.connection instanceof Database) {
                    ((Database) this.connection).valid = false;
                }
                throw new SQLException(messages.getString("MSG_SQL_INTERRUPTED"));
            }
        }
    }

    /**
     * Cancels the running driver call. The finally marks a Database connection invalid whether
     * cancel succeeds or throws, and nothing happens before the first prepare.
     */
    public void cancel() throws SQLException {
        if (this.statement != null) {
            try {
                this.statement.cancel();
            } finally {
                if (this.connection instanceof Database) {
                    ((Database) this.connection).valid = false;
                }
            }
        }
    }

    public void close() throws SQLException {
        if (this.statement != null) {
            // Removal from preparedStatements comes first, so the statement leaves that list even
            // when close throws. The field keeps its reference, and closing an already closed JDBC
            // statement has no effect.
            if (this.connection instanceof Database) {
                ((Database) this.connection).preparedStatements.remove(this.statement);
            }

            try {
                this.statement.close();
            } catch (SQLException e) {
                if (this.connection instanceof Database) {
                    ((Database) this.connection).valid = false;
                }
                throw e;
            }
        }
    }

    public java.sql.Connection getConnection() {
        return this.connection;
    }

    public java.sql.PreparedStatement getStatement() {
        return this.statement;
    }

    /**
     * Throws for any name the last prepare did not find, including names that appear only inside
     * quoted text. A name used more than once gives its first position.
     */
    public int getParameterIndex(String parameterName) throws SQLException {
        return this.getParameterIndexes(parameterName).get(0);
    }

    /**
     * Every setter goes through this lookup, so an unknown name fails with MSG_UNKNOWN_PARAMETER
     * before any value is bound.
     */
    private ArrayList<Integer> getParameterIndexes(String parameterName) throws SQLException {
        ArrayList<Integer> parameterIndexes = this.parameterIndexes.get(parameterName);

        if (parameterIndexes == null) {
            throw new SQLException(MessageFormat.format(messages
                    .getString("MSG_UNKNOWN_PARAMETER"), parameterName));
        } else {
            return parameterIndexes;
        }
    }

    public String[] getParameterNames() {
        // The order follows HashMap iteration, not the order of the names in the SQL; the array is
        // empty before the first prepare and for SQL without named parameters.
        return this.parameterIndexes.keySet().toArray(new String[0]);
    }

    /**
     * Uses the current statement directly, so it needs a prior prepare; a driver failure marks a
     * Database connection invalid.
     */
    public java.sql.ParameterMetaData getParameterMeta() throws SQLException {
        try {
            return this.statement.getParameterMetaData();
        } catch (SQLException e) {
            if (this.connection instanceof Database) {
                ((Database) this.connection).valid = false;
            }
            throw e;
        }
    }

    /**
     * Unbinds every position at once, including all repeats of a name; failures mark a Database
     * connection invalid, as in getParameterMeta.
     */
    public void clearParameters() throws SQLException {
        try {
            this.statement.clearParameters();
        } catch (SQLException e) {
            if (this.connection instanceof Database) {
                ((Database) this.connection).valid = false;
            }
            throw e;
        }
    }

    /**
     * Each setter binds the value at every position of the name, in index order; if the driver
     * throws part way, earlier positions stay bound. Setter failures are rethrown without touching
     * the valid flag.
     */
    public void setNull(String parameterName, int sqlType) throws SQLException {
        for (int index : this.getParameterIndexes(parameterName))
            this.statement.setNull(index, sqlType);
    }

    public void setBoolean(String parameterName, boolean x) throws SQLException {
        for (int index : this.getParameterIndexes(parameterName))
            this.statement.setBoolean(index, x);
    }

    public void setByte(String parameterName, byte x) throws SQLException {
        for (int index : this.getParameterIndexes(parameterName))
            this.statement.setByte(index, x);
    }

    public void setShort(String parameterName, short x) throws SQLException {
        for (int index : this.getParameterIndexes(parameterName))
            this.statement.setShort(index, x);
    }

    public void setInt(String parameterName, int x) throws SQLException {
        for (int index : this.getParameterIndexes(parameterName))
            this.statement.setInt(index, x);
    }

    public void setLong(String parameterName, long x) throws SQLException {
        for (int index : this.getParameterIndexes(parameterName))
            this.statement.setLong(index, x);
    }

    public void setFloat(String parameterName, float x) throws SQLException {
        for (int index : this.getParameterIndexes(parameterName))
            this.statement.setFloat(index, x);
    }

    public void setDouble(String parameterName, double x) throws SQLException {
        for (int index : this.getParameterIndexes(parameterName))
            this.statement.setDouble(index, x);
    }

    public void setBigDecimal(String parameterName, java.math.BigDecimal x)
            throws SQLException {
        // A null BigDecimal becomes setNull with Types.NUMERIC at each position instead of
        // reaching the driver. setString, setBytes, the date and time setters, setBlob, setClob
        // and setArray do the same with VARCHAR, BINARY, DATE, TIME, TIMESTAMP, BLOB, CLOB and
        // ARRAY.
        if (x == null) {
            for (int index : this.getParameterIndexes(parameterName))
                this.statement.setNull(index,
                        java.sql.Types.NUMERIC);
        } else {
            for (int index : this.getParameterIndexes(parameterName))
                this.statement.setBigDecimal(index,
                        x);
        }
    }

    public void setString(String parameterName, String x) throws SQLException {
        if (x == null) {
            for (int index : this.getParameterIndexes(parameterName))
                this.statement.setNull(index,
                        java.sql.Types.VARCHAR);
        } else {
            for (int index : this.getParameterIndexes(parameterName))
                this.statement.setString(index, x);
        }
    }

    public void setBytes(String parameterName, byte[] x) throws SQLException {
        if (x == null) {
            for (int index : this.getParameterIndexes(parameterName))
                this.statement.setNull(index,
                        java.sql.Types.BINARY);
        } else {
            for (int index : this.getParameterIndexes(parameterName))
                this.statement.setBytes(index, x);
        }
    }

    public void setDate(String parameterName, java.sql.Date x)
            throws SQLException {
        if (x == null) {
            for (int index : this.getParameterIndexes(parameterName))
                this.statement.setNull(index,
                        java.sql.Types.DATE);
        } else {
            for (int index : this.getParameterIndexes(parameterName))
                this.statement.setDate(index, x);
        }
    }

    public void setTime(String parameterName, java.sql.Time x)
            throws SQLException {
        if (x == null) {
            for (int index : this.getParameterIndexes(parameterName))
                this.statement.setNull(index,
                        java.sql.Types.TIME);
        } else {
            for (int index : this.getParameterIndexes(parameterName))
                this.statement.setTime(index, x);
        }
    }

    public void setTimestamp(String parameterName, java.sql.Timestamp x)
            throws SQLException {
        if (x == null) {
            for (int index : this.getParameterIndexes(parameterName))
                this.statement.setNull(index,
                        java.sql.Types.TIMESTAMP);
        } else {
            for (int index : this.getParameterIndexes(parameterName))
                this.statement.setTimestamp(index,
                        x);
        }
    }

    /**
     * The same InputStream and length are passed to every position of a repeated name, and a null
     * stream goes to the driver as is.
     */
    public void setAsciiStream(String parameterName, java.io.InputStream x,
            int length) throws SQLException {
        for (int index : this.getParameterIndexes(parameterName))
            this.statement.setAsciiStream(index, x,
                    length);
    }

    public void setBinaryStream(String parameterName, java.io.InputStream x,
            int length) throws SQLException {
        for (int index : this.getParameterIndexes(parameterName))
            this.statement.setBinaryStream(index, x,
                    length);
    }

    /**
     * setObject, setRef and setURL pass null on to the driver unchanged, unlike the setters that
     * map null to setNull.
     */
    public void setObject(String parameterName, Object x, int targetSqlType,
            int scale) throws SQLException {
        for (int index : this.getParameterIndexes(parameterName))
            this.statement.setObject(index, x,
                    targetSqlType, scale);
    }

    public void setObject(String parameterName, Object x, int targetSqlType)
            throws SQLException {
        for (int index : this.getParameterIndexes(parameterName))
            this.statement.setObject(index, x,
                    targetSqlType);
    }

    public void setObject(String parameterName, Object x) throws SQLException {
        for (int index : this.getParameterIndexes(parameterName))
            this.statement.setObject(index, x);
    }

    public void setCharacterStream(String parameterName, java.io.Reader reader,
            int length) throws SQLException {
        for (int index : this.getParameterIndexes(parameterName))
            this.statement.setCharacterStream(index,
                    reader, length);
    }

    public void setRef(String parameterName, Ref x) throws SQLException {
        for (int index : this.getParameterIndexes(parameterName))
            this.statement.setRef(index, x);
    }

    public void setBlob(String parameterName, java.sql.Blob x)
            throws SQLException {
        if (x == null) {
            for (int index : this.getParameterIndexes(parameterName))
                this.statement.setNull(index,
                        java.sql.Types.BLOB);
        } else {
            for (int index : this.getParameterIndexes(parameterName))
                this.statement.setBlob(index, x);
        }
    }

    public void setClob(String parameterName, java.sql.Clob x)
            throws SQLException {
        if (x == null) {
            for (int index : this.getParameterIndexes(parameterName))
                this.statement.setNull(index,
                        java.sql.Types.CLOB);
        } else {
            for (int index : this.getParameterIndexes(parameterName))
                this.statement.setClob(index, x);
        }
    }

    public void setArray(String parameterName, Array x) throws SQLException {
        if (x == null) {
            for (int index : this.getParameterIndexes(parameterName))
                this.statement.setNull(index,
                        java.sql.Types.ARRAY);
        } else {
            for (int index : this.getParameterIndexes(parameterName))
                this.statement.setArray(index, x);
        }
    }

    /**
     * The Calendar is used only on the non-null path; a null date still becomes setNull with
     * Types.DATE.
     */
    public void setDate(String parameterName, java.sql.Date x,
            Calendar calendar) throws SQLException {
        if (x == null) {
            for (int index : this.getParameterIndexes(parameterName))
                this.statement.setNull(index,
                        java.sql.Types.DATE);
        } else {
            for (int index : this.getParameterIndexes(parameterName))
                this.statement.setDate(index, x,
                        calendar);
        }
    }

    public void setTime(String parameterName, java.sql.Time x,
            Calendar calendar) throws SQLException {
        if (x == null) {
            for (int index : this.getParameterIndexes(parameterName))
                this.statement.setNull(index,
                        java.sql.Types.TIME);
        } else {
            for (int index : this.getParameterIndexes(parameterName))
                this.statement.setTime(index, x,
                        calendar);
        }
    }

    public void setTimestamp(String parameterName, java.sql.Timestamp x,
            Calendar calendar) throws SQLException {
        if (x == null) {
            for (int index : this.getParameterIndexes(parameterName))
                this.statement.setNull(index,
                        java.sql.Types.TIMESTAMP);
        } else {
            for (int index : this.getParameterIndexes(parameterName))
                this.statement.setTimestamp(index,
                        x, calendar);
        }
    }

    /**
     * Passes typeName at each position, the JDBC form used for user-defined and REF types.
     */
    public void setNull(String parameterName, int sqlType, String typeName)
            throws SQLException {
        for (int index : this.getParameterIndexes(parameterName))
            this.statement.setNull(index, sqlType,
                    typeName);
    }

    public void setURL(String parameterName, URL x) throws SQLException {
        for (int index : this.getParameterIndexes(parameterName))
            this.statement.setURL(index, x);
    }

    /**
     * The JobInterruptable entry point: it cancels the running statement and drops any
     * SQLException from cancel, while cancel's finally has still marked a Database connection
     * invalid.
     */
    public void interruptJob() {
        try {
            this.cancel();
        } catch (SQLException e) {
        }
    }
}
