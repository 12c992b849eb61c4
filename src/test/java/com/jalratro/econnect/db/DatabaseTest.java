/*
 * Exercises the database layer against the live data source "test". A class-level setup rebuilds
 * the party and item tables with three fixed rows. Each test then borrows a connection from
 * DataMall and checks one facility: pool counts, named parameters, the data dictionary, or SQL
 * built from a condition tree. Each test closes its connection in a finally block so the
 * connection goes back to the pool. One test rewrites the note of one row, and no other assertion
 * reads that column.
 */
package com.jalratro.econnect.db;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

import com.jalratro.econnect.condutil.ConditionBranchNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;

/**
 * Runs against the PostgreSQL server of .ci/with-postgres, the data source test.ds of the launch
 * folder.
 */
public class DatabaseTest {

	@BeforeClass
	public static void createTables() throws Exception {
		Connection c = DataMall.getConnection("test");
		Statement s = c.createStatement();
		// Dropping both tables first makes each run start from the same three rows, whatever an
		// earlier run left behind.
		s.execute("drop table if exists item, party");
		// The column code is not null and unique under the constraint name party_code, which the
		// dictionary test looks up as a second key beside the generated primary key.
		s.execute("create table party (id int primary key, name varchar(20), born date, note varchar(20),"
				+ " code varchar(4) not null, constraint party_code unique (code))");
		s.execute("create table item (no int primary key, amount numeric(8,2))");
		// The doubled quote is SQL escaping, so the stored name is O'Brien, which the
		// named-statement test matches.
		s.execute("insert into party values (1, 'O''Brien', date '1980-02-03', null, 'OB'),"
				+ " (2, 'Ann', date '1990-05-06', 'x', 'AN'), (3, 'Bob', date '2000-01-01', null, 'BO')");
		s.close();
		c.close();
	}

	@Test
	public void dataSourcesOpenPoolAndReset() throws Exception {
		DatabasePool pool = DataMall.getPools().get("test");
		// clear empties the idle connections, so the counts start at zero: one active after
		// borrowing, then none active and one pooled after close, which shows close hands the
		// connection back to the pool.
		DataMall.clear();
		assertEquals(0, pool.getPooledCount());
		Connection c = DataMall.getConnection("test");
		assertTrue(c instanceof Database);
		assertEquals("PostgreSQL", ((Database) c).getDbms());
		assertEquals(1, pool.getActiveCount());
		c.close();
		assertEquals(0, pool.getActiveCount());
		assertEquals(1, pool.getPooledCount());
		pool.reset();
		assertEquals(0, pool.getPooledCount());
		try {
			// An undefined data source name fails with an SQLException instead of returning a
			// connection.
			DataMall.getConnection("nowhere");
			fail();
		} catch (SQLException e) {
			assertEquals("Unknown or invalid data source: nowhere", e.getMessage());
		}
	}

	@Test
	public void namedStatementsBindByName() throws Exception {
		Connection c = DataMall.getConnection("test");
		NamedStatement st = new NamedStatement(c);
		try {
			// The text holds :x inside a quoted literal and ::int as a PostgreSQL cast, and
			// neither may count as a parameter, so only low, day, note and note2 are expected, in
			// the order they appear.
			st.prepare("select id::int, name from party where name <> 'it''s :x' and id >= :low"
					+ " and born < :day and (note = :note or :note2 is null) order by id");
			assertEquals("[low, day, note, note2]", java.util.Arrays.toString(sortedByIndex(st)));
			st.setBigDecimal("low", new BigDecimal(1));
			st.setDate("day", java.sql.Date.valueOf("1995-01-01"));
			st.setString("note", "none");
			// No row has note 'none', and note2 bound to null makes the or-branch true, so the
			// filter reduces to id >= 1 and born before 1995: O'Brien (1980) and Ann (1990).
			st.setNull("note2", Types.VARCHAR);
			ResultSet rs = st.executeQuery();
			assertTrue(rs.next());
			assertEquals("O'Brien", rs.getString(2));
			assertTrue(rs.next());
			assertFalse(rs.next());

			// Preparing again on the same NamedStatement replaces the parameter names of the
			// previous statement.
			st.prepare("update party set note = :note where name = :name");
			st.setString("note", "it's");
			st.setString("name", "O'Brien");
			assertEquals(1, st.executeUpdate());
			// a name used twice is bound at both places
			st.prepare("select count(*) from party where id = :id or id = :id + 1");
			// Binding 2 fills both :id places, matching ids 2 and 3, hence the count of 2.
			st.setInt("id", 2);
			rs = st.executeQuery();
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
			try {
				st.setString("nobody", "x");
				fail();
			} catch (SQLException e) {
				assertEquals("Unknown parameter: nobody", e.getMessage());
			}
		} finally {
			st.close();
			c.close();
		}
	}

	/**
	 * Orders the names by their 1-based JDBC index; for example low, at index 1, lands in slot 0.
	 */
	static String[] sortedByIndex(NamedStatement st) throws SQLException {
		String[] names = new String[st.getParameterNames().length];
		for (String name : st.getParameterNames()) {
			names[st.getParameterIndex(name) - 1] = name;
		}
		return names;
	}

	@Test
	public void dataDictionaryReportsColumnsAndKeys() throws Exception {
		Connection c = DataMall.getConnection("test");
		try {
			DataDictionary dictionary = new DataDictionary(c);
			// The names go through a TreeSet because the order in which the dictionary returns
			// them is not asserted.
			assertEquals("[born, code, id, name, note]",
					new java.util.TreeSet<String>(java.util.Arrays.asList(dictionary.getColumnNames("party"))).toString());
			// party_pkey is the name PostgreSQL gives by default to the primary key of table
			// party.
			assertEquals("party_pkey", dictionary.getPrimaryKey("party"));
			assertEquals("[id]", java.util.Arrays.toString(dictionary.getKeyFieldNames("party", "party_pkey")));
			assertEquals("[code]", java.util.Arrays.toString(dictionary.getKeyFieldNames("party", "party_code")));
			assertFalse(dictionary.getColumnNullable("party", "code"));
		} finally {
			c.close();
		}
	}

	@Test
	public void conditionTreesSelectRowsIntoRecordSets() throws Exception {
		ConditionLeafNode born = new ConditionLeafNode("BORN", 11, ">=");
		born.setDate(java.sql.Date.valueOf("1985-01-01"));
		ConditionLeafNode name = new ConditionLeafNode("NAME", 101, "=");
		// $+$ and $STRTODATE$ are placeholders that toSql leaves in the SQL; parseSql rewrites
		// them for the DBMS, which the check for any remaining $ confirms.
		name.setExpression("'B' $+$ 'ob'");
		ConditionBranchNode both = new ConditionBranchNode("AND");
		both.children.add(born);
		both.children.add(name);
		// a placeholder inside the argument of another is translated too
		ConditionLeafNode bornBefore = new ConditionLeafNode("BORN", 101, "<");
		bornBefore.setExpression("$STRTODATE$('2000' $+$ '0102')");
		both.children.add(bornBefore);
		ConditionTree tree = new ConditionTree();
		tree.root = both;
		// Maps the field names used in the tree to the columns of alias p.
		HashMap<String, String> keyMap = new HashMap<String, String>();
		keyMap.put("BORN", "p.born");
		keyMap.put("NAME", "p.name");

		Connection c = DataMall.getConnection("test");
		try {
			String sql = Database.parseSql(((Database) c).getDbms(),
					"select p.id as \"ID\", p.name as \"NAME\", p.born as \"BORN\" from party p where " + tree.toSql(keyMap));
			assertFalse(sql, sql.contains("$"));
			ResultSet rs = c.createStatement().executeQuery(sql);
			RecordSet set = new RecordSet();
			RecordSetHelper.loadFromResultSet(rs, set);
			assertEquals(1, set.recordCount());
			assertEquals("Bob", set.getRecord(0).getField("NAME").getString());
			assertEquals(java.sql.Date.valueOf("2000-01-01"), set.getRecord(0).getField("BORN").getDate());
			assertEquals(3, set.getRecord(0).getField("ID").getInt());
		} finally {
			c.close();
		}
	}
}
