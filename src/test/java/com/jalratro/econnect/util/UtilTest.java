/*
 * Exercises small utilities directly, with no server: time expressions and durations from
 * DateUtilities, DeployRule name patterns, Pool reuse and expiry, BusinessHall seating and
 * queueing, TokenParser tokens and quote doubling, and the unit and wedge maps. Each test builds
 * and checks its own objects.
 */
package com.jalratro.econnect.util;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class UtilTest {

	/**
	 * Parses in the default time zone, the same zone the expected values of getNextTime are read
	 * in.
	 */
	static Date at(String text) throws Exception {
		return new SimpleDateFormat("yyyyMMddHHmmss").parse(text);
	}

	@Test
	public void timeExpressionsGiveTheNextMatchingTime() throws Exception {
		// Expressions have fourteen places, yyyyMMddHHmmss, with * matching anything; at 13:00
		// hour 12 has passed, so the next match is 12:00:00 the next day.
		assertEquals(at("20240616120000"), DateUtilities.getNextTime("********12****", at("20240615130000")));
		// The result is strictly later: after 12:30:00 the next second, 12:30:01, still lies in
		// hour 12.
		assertEquals(at("20240615123001"), DateUtilities.getNextTime("********12****", at("20240615123000")));
		// 12:31 is past 12:30, so the next 12:30:00 is a day later.
		assertEquals(at("20240616123000"), DateUtilities.getNextTime("********1230**", at("20240615123100")));
		assertEquals(at("20240715000000"), DateUtilities.getNextTime("******15******", at("20240616000000")));
		assertEquals(at("20250101000000"), DateUtilities.getNextTime("****0101000000", at("20240615130000")));
		assertEquals(at("20240615120000"), DateUtilities.getNextTime("********12****", at("20240615110000")));
		assertEquals(at("20300101000000"), DateUtilities.getNextTime("20300101000000", at("20240615110000")));
		// a fixed day that a month or year lacks waits for one that has it
		assertEquals(at("20240731000000"), DateUtilities.getNextTime("******31000000", at("20240615100000")));
		// April has no 31st, so the next match falls in May.
		assertEquals(at("20250531000000"), DateUtilities.getNextTime("******31000000", at("20250401000000")));
		// A 29 February after March of a leap year next comes four years later.
		assertEquals(at("20280229120000"), DateUtilities.getNextTime("****0229120000", at("20240301000000")));
		// a fixed time that has passed has no next time, nor has a malformed expression
		assertNull(DateUtilities.getNextTime("20200101000000", at("20240615110000")));
		assertNull(DateUtilities.getNextTime("2020010100", at("20240615110000")));
	}

	@Test
	public void delayAndPeriodDurations() {
		// The letters as the asserts show: H hours, N minutes, S seconds, so 2H is 7200000 ms.
		assertEquals(2 * 3600000L, DateUtilities.getTimeInMillisecond("2H"));
		assertEquals(120000L, DateUtilities.getTimeInMillisecond("2N"));
		assertEquals(30000L, DateUtilities.getTimeInMillisecond("30S"));
		// A lower-case letter or a non-numeric amount gives 0 rather than an error.
		assertEquals(0L, DateUtilities.getTimeInMillisecond("5m"));
		assertEquals(0L, DateUtilities.getTimeInMillisecond("xS"));
	}

	@Test
	public void deployRulesMatchAndSubstitute() {
		HashMap<String, String> vars = new HashMap<String, String>();
		// {name} captures the differing text into vars under the key {name}, which apply then
		// substitutes into the second pattern.
		assertTrue(DeployRule.match("com.a.intf.{name}Home", "com.a.intf.ConsoleHome", vars));
		assertEquals("Console", vars.get("{name}"));
		assertEquals("com.a.waiter.ConsoleWaiter", DeployRule.apply("com.a.waiter.{name}Waiter", vars));
		// The capture ends before the final Home, so a name that itself contains Home, HomeLoan,
		// still matches.
		assertTrue(DeployRule.match("org.lib.intf.{name}Home", "org.lib.intf.HomeLoanHome", vars));
		assertEquals("HomeLoan", vars.get("{name}"));
		assertFalse(DeployRule.match("com.a.intf.{name}Home", "com.b.intf.ConsoleHome"));
		assertTrue(DeployRule.match("com.a.Exact", "com.a.Exact"));
		// Without a placeholder the whole name must match, so a longer name fails.
		assertFalse(DeployRule.match("com.a.Exact", "com.a.Exactly"));
	}

	@Test
	public void poolReusesAndExpiresObjects() throws Exception {
		final int[] made = { 0 };
		final List<Object> cleaned = new ArrayList<Object>();
		// The factory yields 1, 2, 3 in turn and the cleaner records what the pool discards; the
		// 150 ms sleep below, past the 100 given here, lets an idle entry expire.
		Pool<Object> pool = new Pool<Object>(1, 100, () -> ++made[0], cleaned::add);
		Object a = pool.pop(), b = pool.pop();
		pool.push(a);
		pool.push(b); // past the capacity
		// With room for one, pushing b discards it to the cleaner.
		assertEquals(1, cleaned.size());
		assertSame(a, pool.pop());
		pool.push(a);
		Thread.sleep(150);
		assertEquals(3, pool.pop()); // the idle one expired
		assertTrue(cleaned.contains(a));
		pool.close();
		pool.push(b);
		// After close a pushed object goes straight to the cleaner: b, a, then b again make 3
		// entries.
		assertEquals(3, cleaned.size());
	}

	@Test
	public void businessHallSeatsQueuesAndRefuses() throws Exception {
		// One seat and room for two in the queue, as the asserts show.
		BusinessHall<String> hall = new BusinessHall<String>("Handler", 1, 2);
		assertTrue(hall.arrive("a", false));
		assertFalse(hall.arrive("b", false));
		// Arriving with true still queues while the seat is taken.
		assertFalse(hall.arrive("admin", true));
		try {
			hall.arrive("c", false);
			fail("the queue is full");
		} catch(Exception e) {
		}
		assertEquals(1, hall.getOccupiedCount());
		assertEquals(2, hall.getQueuerCount());
		// leave is false for b, which was only queued.
		assertFalse(hall.leave("b"));
		assertTrue(hall.leave("a"));
		// Once the seat frees, next(true) seats admin ahead of b, who queued earlier.
		assertEquals("admin", hall.next(true));
		assertNull(hall.next(true)); // no free seat
		assertTrue(hall.giveUp("b"));
		assertFalse(hall.giveUp("b"));
		assertEquals("[admin]", hall.getSeats().toString());
		assertTrue(hall.getQueue().isEmpty());
	}

	@Test
	public void tokensSkipQuotesAndDelimitersDouble() {
		TokenParser tp = new TokenParser("SUM(T.AMT) + 'A b' * QTY");
		List<String> tokens = new ArrayList<String>();
		while(tp.find()) tokens.add(tp.get());
		// Operators, parentheses and the quoted 'A b' give no tokens, while T.AMT stays one token.
		assertEquals("[SUM, T.AMT, QTY]", tokens.toString());
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("QTY", "O.QUANTITY");
		map.put("b", "x");
		// b is mapped but sits inside quotes, so only QTY is replaced.
		assertEquals("SUM(T.AMT) + 'A b' * O.QUANTITY", new TokenParser("SUM(T.AMT) + 'A b' * QTY").replaceToken(map));
		tp = new TokenParser("EC  run now");
		assertTrue(tp.find());
		// The end index is exclusive: EC covers 0 and 1.
		assertEquals(2, tp.getEndIndex());
		assertEquals("O''Brien", TokenParser.appendDelimiter("O'Brien", '\''));
		assertEquals("O'Brien", TokenParser.stripOffDelimiter("O''Brien", '\''));
	}

	@Test
	public void unitsAndWedgesComeFromTheLaunchDirectoryMaps() throws Exception {
		// List gives an ArrayList unit, while Runnable has no entry and gives null.
		assertTrue(UnitManager.getUnit(List.class) instanceof ArrayList);
		assertNull(UnitManager.getUnit(Runnable.class));
		// each wedge gets the same parameter; the last one gives the result
		assertEquals("  ABC ", WedgeManager.run("text.check", "  abc "));
		// An unknown wedge name gives null.
		assertNull(WedgeManager.run("nothing", "x"));
	}

	public static class Trim implements Wedge {
		public Object run(Object o) {
			return o.toString().trim();
		}
	}

	public static class Upper implements Wedge {
		public Object run(Object o) {
			return o.toString().toUpperCase();
		}
	}
}
