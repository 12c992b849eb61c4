/*
 * Reads and caches per-table column and key metadata from a JDBC connection's DatabaseMetaData.
 * Each lookup except findColumn first checks the tables cache by table name and calls loadTable on
 * a miss. loadTable reads columns, then primary key columns, then unique indexes, and orders each
 * key's fields by position. Later lookups on the same name reuse the cached result, so schema
 * changes made after the first load are not seen.
 */
package com.jalratro.econnect.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class DataDictionary {
    /**
     * Cache keyed by the exact table name passed in; entries are added only by loadTable.
     */
    private Hashtable<String, Table> tables;
    private Connection connection;

    public DataDictionary(Connection connection) {
        tables = new Hashtable<String, Table>();
        this.connection = connection;
    }

    private Table loadTable(String tableName) throws SQLException {
        Table table = new Table();

        // A schema is narrowed only when the connection is a Database; otherwise null lets the
        // metadata call match any schema.
        String schemaPattern = connection instanceof Database ?
                ((Database) connection).getSchema() : null;
        ResultSet rs = connection.getMetaData().getColumns(
                connection.getCatalog(), schemaPattern, tableName, null);
        while (rs.next()) {
            Column column = new Column();
            column.name = rs.getString("COLUMN_NAME");
            column.label = rs.getString("REMARKS");
            column.dataType = rs.getInt("DATA_TYPE");
            column.length = rs.getInt("COLUMN_SIZE");
            column.decimal = rs.getInt("DECIMAL_DIGITS");
            column.nullable = rs.getInt("NULLABLE") != 0;
            table.columns.put(column.name, column);
        }
        rs.close();

        table.primaryKey = null;
        // Maps each key name to its fields by sequence number, collecting primary key and unique
        // index fields before they are put in order.
        HashMap<String, HashMap<Integer, String>> keys =
                new HashMap<String, HashMap<Integer, String>>();
        // Failures while reading primary keys are ignored, so a driver without this metadata still
        // yields index-based keys.
        try {
            rs = connection.getMetaData().getPrimaryKeys(
                    connection.getCatalog(), schemaPattern, tableName);
            while (rs.next()) {
                table.primaryKey = rs.getString("PK_NAME");
                // A primary key without a name is stored as PK_ plus the table name, e.g.
                // PK_ORDERS for table ORDERS.
                if (table.primaryKey == null || table.primaryKey.length() == 0) {
                    table.primaryKey = "PK_" + tableName;
                }
                HashMap<Integer, String> fields = keys.get(table.primaryKey);
                if (fields == null) {
                    fields = new HashMap<Integer, String>();
                    keys.put(table.primaryKey, fields);
                }
                fields.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            }
            rs.close();
        } catch (Throwable ignored) {
        }

        // unique=true limits rows to unique indexes, and approximate=true lets the driver return
        // cached or estimated values.
        rs = connection.getMetaData().getIndexInfo(connection.getCatalog(),
                schemaPattern, tableName, true, true);
        while (rs.next()) {
            String index = rs.getString("INDEX_NAME");
            // Rows without an index name, such as table statistic rows, are skipped.
            if (index == null || index.length() == 0) {
                continue;
            }
            HashMap<Integer, String> fields = keys.get(index);
            if (fields == null) {
                fields = new HashMap<Integer, String>();
                keys.put(index, fields);
                // Only the first row of each new index is checked here; a clustered index, or one
                // whose name starts with PK_, becomes the primary key only when none was found
                // above.
                if (rs.getShort("TYPE") == DatabaseMetaData.tableIndexClustered ||
                        index.startsWith("PK_")) {
                    if (table.primaryKey == null ||
                            table.primaryKey.length() == 0) {
                        table.primaryKey = index;
                    }
                }
            }
            // If the primary key is also reported as an index under the same name, its fields are
            // put again at the same positions.
            fields.put(rs.getInt("ORDINAL_POSITION"), rs.getString("COLUMN_NAME"));
        }
        rs.close();

        for (String key : keys.keySet()) {
            HashMap<Integer, String> fieldHash = keys.get(key);
            ArrayList<String> fields = new ArrayList<String>();
            // Walks positions upward from 0 until every collected field is placed, skipping gaps;
            // e.g. {1:ID, 2:LINE} gives a miss at i=0, then ID, then LINE.
            for (int i = 0; fields.size() < fieldHash.size(); ++i) {
                if (fieldHash.containsKey(i)) {
                    fields.add(fieldHash.get(i));
                }
            }
            table.keys.put(key, fields);
        }
        // When no primary key was found, the first name from the keys map's key set is used.
        if (table.keys.size() > 0 &&
                (table.primaryKey == null || table.primaryKey.length() == 0)) {
            table.primaryKey = table.keys.keySet().toArray(new String[0])[0];
        }

        // The table is cached only after loading completes, so a thrown SQLException leaves no
        // partial entry.
        tables.put(tableName, table);
        return table;
    }

    public String[] getColumnNames(String tableName) throws SQLException {
        Table table = tables.get(tableName);
        if (table == null) {
            table = loadTable(tableName);
        }
        return table.columns.keySet().toArray(new String[0]);
    }

    public String getPrimaryKey(String tableName) throws SQLException {
        Table table = tables.get(tableName);
        if (table == null) {
            table = loadTable(tableName);
        }
        return table.primaryKey;
    }

    public String[] getKeyNames(String tableName) throws SQLException {
        Table table = tables.get(tableName);
        if (table == null) {
            table = loadTable(tableName);
        }
        return table.keys.keySet().toArray(new String[0]);
    }

    public String[] getKeyFieldNames(String tableName,
            String keyName) throws SQLException {
        Table table = tables.get(tableName);
        if (table == null) {
            table = loadTable(tableName);
        }
        // An unknown key name yields an empty array rather than null.
        ArrayList<String> fields = table.keys.get(keyName);
        if (fields != null) {
            return fields.toArray(new String[0]);
        }
        return new String[0];
    }

    public Column findColumn(String tableName,
            String fieldName) throws SQLException {
        // Unlike the other lookups, this one does not load the table, so it depends on an earlier
        // call having cached it.
        Table table = tables.get(tableName);
        return table.columns.get(fieldName);
    }

    public Column getColumn(String tableName,
            String fieldName) throws SQLException {
        Table table = tables.get(tableName);
        if (table == null) {
            table = loadTable(tableName);
        }
        Column column = table.columns.get(fieldName);
        if (column == null) {
            throw new SQLException("Field [" + fieldName +
                    "] not found in table [" + tableName + "].");
        }
        return column;
    }

    public String getColumnLabel(String tableName,
            String fieldName) throws SQLException {
        return getColumn(tableName, fieldName).label;
    }

    public int getColumnDataType(String tableName,
            String fieldName) throws SQLException {
        return getColumn(tableName, fieldName).dataType;
    }

    public int getColumnLength(String tableName,
            String fieldName) throws SQLException {
        return getColumn(tableName, fieldName).length;
    }

    public int getColumnDecimal(String tableName,
            String fieldName) throws SQLException {
        return getColumn(tableName, fieldName).decimal;
    }

    public boolean getColumnNullable(String tableName,
            String fieldName) throws SQLException {
        return getColumn(tableName, fieldName).nullable;
    }
}
