package com.jalratro.econnect.condutil;

import com.jalratro.econnect.util.TokenParser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Field list in the condition. Indicate what fields to be returned by a query
 */
public class FieldList extends ArrayList<FieldNode> {
	private static final long serialVersionUID = -8922325627323212519L;

	// Simple field tag
	final static String SIMPLE_TAG = "S";

	// Calculated field tag
	final static String CALCULATED_TAG = "C";

	// Escape character
	final static char ESCAPE_CHAR = '\\';

	// Fields separator
	final static String FIELD_SEPARATOR = "\\;";

	// Judge whether there are field name tokens in a SQL expression
	protected static boolean fieldIncluded(String sExpression) {
		boolean includeField = false;

		TokenParser tp = new TokenParser(sExpression);

		while (tp.find()) {
			String sToken = tp.get();

			// A token that starts with a letter is taken as a field name. Tokens starting with a
			// digit or another symbol do not count.
			if (sToken.length() != 0
					&& Character.toUpperCase(sToken.charAt(0)) >= 'A'
					&& Character.toUpperCase(sToken.charAt(0)) <= 'Z') {
				includeField = true;

				break;
			}
		}

		return includeField;
	}

	// Return the field node refered to a field name
	public FieldNode get(String sFieldName) {
		int iIndex = 0;

		// Returns the first node whose name matches, or null if none matches.
		while (iIndex < size() && !get(iIndex).name.equals(sFieldName))
			++iIndex;

		if (iIndex >= size())
			return null;

		return get(iIndex);
	}

	// Encode
	public String encode() {
		StringBuffer sbFields = new StringBuffer();

		for (int i = 0; i < size(); ++i) {
			if (get(i) instanceof SimpleFieldNode) {
				sbFields.append(SIMPLE_TAG);
			} else {
				sbFields.append(CALCULATED_TAG);
			}

			// Field body
			sbFields.append(FIELD_SEPARATOR
					+ TokenParser.appendDelimiter(get(i).encode(), ESCAPE_CHAR)
					+ FIELD_SEPARATOR);
		}

		return sbFields.toString();
	}

	// Decode
	public void decode(String sFields) {
		// Any fields already in the list are discarded, so decoding always replaces the content.
		clear();

		int iSeparatorLength = FIELD_SEPARATOR.length();

		while (sFields.length() > 0) // Not end
		{
			// Find next field
			int iEnd1 = sFields.indexOf(FIELD_SEPARATOR);

			// A missing separator ends decoding, so a trailing tag without a complete body is
			// dropped.
			if (iEnd1 < 0)
				break;

			// Field tag
			String sTag = TokenParser.stripOffDelimiter(sFields.substring(0,
					iEnd1), ESCAPE_CHAR);

			sFields = sFields.substring(iEnd1 + iSeparatorLength); // Next part

			iEnd1 = sFields.indexOf(FIELD_SEPARATOR);

			if (iEnd1 < 0)
				break;

			// Field body
			String sFieldBody = TokenParser.stripOffDelimiter(sFields
					.substring(0, iEnd1), ESCAPE_CHAR);

			sFields = sFields.substring(iEnd1 + iSeparatorLength); // Next part

			FieldNode fn = null;

			// Any tag other than SIMPLE_TAG is decoded as a calculated field.
			if (sTag.equals(SIMPLE_TAG)) // Simple field
				fn = new SimpleFieldNode();
			else
				fn = new CalculateFieldNode();

			fn.decode(sFieldBody);
			add(fn);
		}
	}

	// Generate field name list with transform from logical field name to
	// physical field name
	public String toSqlFieldList(HashMap<String, String> map) // Map of logical
																// field name to
																// physical name
	{
		StringBuffer sbSql = new StringBuffer();
		String sFieldName = null;
		String sSqlField = null;

		for (int i = 0; i < size(); ++i) {
			if (sbSql.length() != 0)
				sbSql.append(", ");

			sFieldName = get(i).name;

			if (get(i) instanceof SimpleFieldNode) {
				if (map != null) {
					sSqlField = map.get(sFieldName);

					// Names missing from the map are used unchanged as the column.
					if (sSqlField == null)
						sSqlField = sFieldName;
				} else
					sSqlField = sFieldName;

				// Dots are not kept in the alias, so "T.ID" is returned as column "T$ID".
				String sAlias = sFieldName.replace('.', '$');

				sbSql.append(sSqlField + " AS \"" + sAlias + "\"");// Append 'AS
																	// "ALIAS"'
			} else {
				String sOperation = ((CalculateFieldNode) get(i)).operation;
				String sExpression = ((CalculateFieldNode) get(i)).expression;

				if (map != null) {
					sSqlField = new TokenParser(sExpression).replaceToken(map);

					// An empty result from token replacement falls back to the raw expression.
					if (sSqlField.length() == 0)
						sSqlField = sExpression;
				} else
					sSqlField = sExpression;

				if (sOperation.length() == 0)
					sbSql.append(sSqlField);
				else {
					sbSql.append(sOperation + "(" + sSqlField + ")");
				}

				sbSql.append(" AS \"" + sFieldName + "\"");
			}
		}

		return sbSql.toString();
	}

	public String toSqlFieldList()
	{
		return toSqlFieldList(null);
	}

	// Generate group by clause with transform from logical field name to
	// physical field name
	public String toSqlGroupClause(HashMap<String, String> map) // Map of
																// logical field
																// name to
																// physical name
	{
		boolean bHaveCalculated = false;
		String sFieldName = null;

		StringBuffer sbSql = new StringBuffer();

		for (int i = 0; i < size(); ++i) {
			sFieldName = get(i).name;

			if (get(i) instanceof SimpleFieldNode) {
				if (sbSql.length() != 0)
					sbSql.append(", ");

				if (map != null) {
					String sSqlField = map.get(sFieldName);

					if (sSqlField != null)
						sbSql.append(sSqlField);
					else
						sbSql.append(sFieldName);
				} else
					sbSql.append(sFieldName);
			} else {
				// Aggregated calculated fields are not grouped, but they make a group clause
				// necessary.
				if (((CalculateFieldNode) get(i)).operation.length() != 0)
					bHaveCalculated = true;
				else {
					String sExpression = ((CalculateFieldNode) get(i)).expression;

					String sSqlField = "";

					if (map != null)
						sSqlField = new TokenParser(sExpression)
								.replaceToken(map);

					if (sSqlField.length() == 0)
						sSqlField = sExpression;

					// Expressions without any field name, such as constants, are left out of the
					// group list.
					if (fieldIncluded(sExpression)) {
						if (sbSql.length() != 0)
							sbSql.append(", ");

						sbSql.append(sSqlField);
					}
				}
			}
		}

		// Without an aggregate, an empty string is returned even when simple fields were
		// collected.
		if (!bHaveCalculated) // No aggregate item, no group clause
			return "";

		return sbSql.toString();
	}

	public String toSqlGroupClause() {
		return toSqlGroupClause(null);
	}
}
