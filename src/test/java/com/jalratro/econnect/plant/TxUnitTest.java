/*
 * Checks that TxUnit joins statements on the data source "test" into one transaction. transfer
 * moves an amount between two account rows and commits both updates, or rolls the first one back
 * when told to fail between them. balance reads through its own connection, so it sees only
 * committed values. A second test shows that with no current transaction, the connection is in
 * auto-commit mode and closes back to the pool.
 */
package com.jalratro.econnect.plant;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import com.jalratro.econnect.db.DataMall;

public class TxUnitTest {

	@BeforeClass
	public static void createTable() throws Exception {
		Connection c = DataMall.getConnection("test");
		Statement s = c.createStatement();
		s.execute("drop table if exists account");
		s.execute("create table account (id int primary key, balance int)");
		s.execute("insert into account values (1, 100), (2, 0)");
		s.close();
		c.close();
	}

	static int balance(int id) throws Exception {
		Connection c = DataMall.getConnection("test");
		try {
			ResultSet rs = c.createStatement().executeQuery("select balance from account where id = " + id);
			rs.next();
			return rs.getInt(1);
		} finally {
			c.close();
		}
	}

	/** Moves an amount inside a transaction, as WaiterFactory's stub runs a waiter call. */
	static void transfer(int amount, boolean fail) throws Exception {
		// setCurrent makes this TxUnit the thread's transaction, so both updates join it: one
		// through the default data source, one by name.
		TxBase tx = TxBase.getInstance(TxBase.TX_REQUIRED);
		assertTrue(tx instanceof TxUnit);
		TxBase.setCurrent(tx);
		TxBase.setDefaultDs("test");
		try {
			TxUnit.getConnection().createStatement().executeUpdate(
					"update account set balance = balance - " + amount + " where id = 1");
			if (fail) throw new IllegalStateException("refused");
			TxUnit.getConnection("test").createStatement().executeUpdate(
					"update account set balance = balance + " + amount + " where id = 2");
			tx.commit();
		} catch (Exception e) {
			// The finally block clears the current transaction so that later calls on this thread
			// run outside it.
			TxBase.setRollback();
			tx.rollback();
		} finally {
			tx.close();
			TxBase.setCurrent(null);
		}
	}

	@Test
	public void transactionsCommitOrRollBackTogether() throws Exception {
		transfer(30, false);
		assertEquals(70, balance(1));
		assertEquals(30, balance(2));
		// The first transfer gives 100 - 30 = 70 and 0 + 30 = 30; the failing one must leave both
		// values as they are.
		transfer(30, true);
		assertEquals(70, balance(1));
		assertEquals(30, balance(2));
		// An active count of zero shows that tx.close handed its connection back.
		assertEquals(0, DataMall.getPools().get("test").getActiveCount());
	}

	@Test
	public void outsideATransactionTheCallerClosesTheConnection() throws Exception {
		TxBase.setDefaultDs("test");
		Connection c = TxUnit.getConnection();
		assertTrue(c.getAutoCommit());
		assertEquals(1, DataMall.getPools().get("test").getActiveCount());
		c.close();
		assertTrue(c.isClosed());
		assertEquals(0, DataMall.getPools().get("test").getActiveCount());
	}
}
