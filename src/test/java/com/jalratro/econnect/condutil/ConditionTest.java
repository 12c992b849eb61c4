/*
 * Tests condition trees, field lists and sort lists: building them, encode/decode round trips, and
 * SQL generation where a key map renames fields. orderCondition builds NAME = 'O'Brien' AND (AMT
 * BETWEEN 1.5 AND 5 OR DAY >= a date), which the first test checks as SQL and through a NOT
 * wrapper.
 */
package com.jalratro.econnect.condutil;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.junit.Test;

public class ConditionTest {

	static ConditionTree orderCondition() throws Exception {
		// The type codes used here render, in the SQL asserted below, as a quoted string (NAME), a
		// bare number (AMT) and a $STRTODATE$ date (DAY).
		ConditionLeafNode name = new ConditionLeafNode("NAME", 22, "=");
		name.setString("O'Brien");
		ConditionLeafNode amount = new ConditionLeafNode("AMT", 1, "BT");
		amount.setNumber(0, new BigDecimal("1.5"));
		amount.setNumber(1, new BigDecimal("5"));
		ConditionLeafNode day = new ConditionLeafNode("DAY", 11, ">=");
		day.setDate(new SimpleDateFormat("yyyyMMdd").parse("20240615"));
		ConditionBranchNode either = new ConditionBranchNode("OR");
		either.children.add(amount);
		either.children.add(day);
		ConditionBranchNode both = new ConditionBranchNode("AND");
		both.children.add(name);
		both.children.add(either);
		ConditionTree tree = new ConditionTree();
		tree.root = both;
		return tree;
	}

	@Test
	public void conditionTreesEncodeDecodeAndTurnIntoSql() throws Exception {
		HashMap<String, String> keyMap = new HashMap<String, String>();
		keyMap.put("NAME", "C.NAME");
		ConditionTree tree = orderCondition();
		String sql = tree.toSql(keyMap);
		// Only NAME is in the key map, so it alone becomes C.NAME. The apostrophe is doubled, and
		// the OR branch is parenthesised inside the AND.
		assertEquals("C.NAME = 'O''Brien' AND (AMT BETWEEN 1.5 AND 5 OR DAY >= $STRTODATE$('20240615'))", sql);

		ConditionTree copy = new ConditionTree();
		copy.decode(tree.encode());
		// Compares the copy's encoding with the original's, then its SQL, so the decode loses
		// nothing that either output shows.
		assertEquals(tree.encode(), copy.encode());
		assertEquals(sql, copy.toSql(keyMap));

		ConditionBranchNode not = new ConditionBranchNode("NOT");
		not.children.add(tree.root);
		// A clone, so the copy's root is separate from tree.root. NOT wraps the whole child in
		// parentheses.
		copy.root = (ConditionNode) not.clone();
		assertEquals("NOT (" + sql + ")", copy.toSql(keyMap));
		assertEquals("", new ConditionTree().toSql(keyMap));
		try {
			// Any RuntimeException passes, so the test does not fix which one a malformed string
			// raises.
			copy.decode("X1|;");
			fail();
		} catch (RuntimeException e) {
		}
	}

	@Test
	public void expressionsAndSubqueriesTurnIntoSql() {
		HashMap<String, String> keyMap = new HashMap<String, String>();
		keyMap.put("title", "b.title");
		keyMap.put("BORROWER", "l.borrower");
		ConditionLeafNode like = new ConditionLeafNode("title", 101, "LK");
		like.setExpression("BORROWER");
		// LK puts '%' on both sides, joined with $+$. The expression is mapped too: BORROWER
		// becomes l.borrower.
		assertEquals("b.title LIKE '%' $+$ l.borrower $+$ '%'", like.toSql(keyMap));
		ConditionLeafNode left = new ConditionLeafNode("title", 101, "LL");
		left.setExpression("UPPER('x')");
		// LL adds only a trailing '%'. An expression not in the map is copied as it stands.
		assertEquals("b.title LIKE UPPER('x') $+$ '%'", left.toSql(keyMap));

		ConditionLeafNode all = new ConditionLeafNode("ALL (SELECT s.amount FROM sales s)", 1, "<");
		all.setNumber(new BigDecimal(100));
		// An ALL subquery becomes NOT EXISTS with the comparison negated in its WHERE. A null key
		// map is accepted.
		assertEquals("NOT EXISTS(SELECT s.amount FROM sales s WHERE NOT s.amount < 100)", all.toSql(null));
		ConditionLeafNode any = new ConditionLeafNode("ANY (SELECT s.amount FROM sales s WHERE s.day > 0)", 1, ">");
		any.setNumber(new BigDecimal(5));
		// ANY becomes EXISTS, and the comparison is joined with AND to the subquery's existing
		// WHERE.
		assertEquals("EXISTS(SELECT s.amount FROM sales s WHERE s.day > 0 AND s.amount > 5)", any.toSql(null));
	}

	@Test
	public void fieldListsAndSortListsEncodeDecodeAndTurnIntoSql() {
		FieldList fields = new FieldList();
		SimpleFieldNode name = new SimpleFieldNode();
		name.name = "NAME";
		CalculateFieldNode total = new CalculateFieldNode();
		total.name = "TOTAL";
		total.operation = "SUM";
		total.expression = "AMT * QTY";
		fields.add(name);
		fields.add(total);
		FieldList copy = new FieldList();
		copy.decode(fields.encode());
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("NAME", "C.NAME");
		map.put("QTY", "O.QTY");
		// Map names are replaced inside the calculated expression too, here QTY but not the
		// unmapped AMT. Each output column is aliased in double quotes.
		assertEquals("C.NAME AS \"NAME\", SUM(AMT * O.QTY) AS \"TOTAL\"", copy.toSqlFieldList(map));
		assertEquals("C.NAME", copy.toSqlGroupClause(map));
		copy.remove(1);
		// With only the plain NAME left and no aggregate, the group clause is empty.
		assertEquals("", copy.toSqlGroupClause(map));

		SortList sort = new SortList();
		sort.add(new SortNode("NAME", false));
		sort.add(new SortNode("A|B", true));
		SortList sortCopy = new SortList();
		sortCopy.decode(sort.encode());
		// A name containing '|' survives encode and decode. Unmapped names pass unchanged, and a
		// descending node adds DESC.
		assertEquals("C.NAME, A|B DESC", sortCopy.toSql(map));
	}
}
