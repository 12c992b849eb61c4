/*
 * Holds one leaf comparison of a condition tree: a data name, a numeric type code, an operator and
 * two operand slots. It renders the comparison as a SQL fragment, a display string or a compact
 * encoded string. Operands are stored only as strings in the values array. Typed getters and
 * setters convert them through BigDecimal or SimpleDateFormat patterns; when the type does not
 * match dataType, getters return a neutral default and setters do nothing. List operators pack
 * several entries into one slot, joined by ELEMENT_SEPARATOR. encode and decode write and read the
 * same five '|;'-terminated fields in the same order, so a change to one needs the same change to
 * the other.
 */
package com.jalratro.econnect.condutil;

import com.jalratro.econnect.dataformat.FormatException;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.util.TokenParser;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The class of the conditional expression node.<br>
 * It defines the data name, data type, operator and operands.<br>
 * <br>
 */
public class ConditionLeafNode extends ConditionNode {
    private static final long serialVersionUID = 5130265753171938006L;

    /**
     * Delimiter character used as collapsible escape code for encoding data
     * string elements.
     */
    public static final char ELEMENT_DELIMITER = '/';

    /**
     * Delimiter string used as separator for encoding data basic string
     * elements.
     */
    public static final String ELEMENT_SEPARATOR = "/" + ':';

    /**
     * TIMESTAMP_FORMAT is DATE_FORMAT followed by TIME_FORMAT, which is why timestamp text splits
     * at index 8 into its date part and its time part. Every parse and format call builds a fresh
     * SimpleDateFormat from these patterns, so no formatter instance is shared between calls or
     * threads. Those formatters are lenient by default, so out-of-range fields roll over instead
     * of failing.
     */
    private static String DATE_FORMAT = "yyyyMMdd";

    private static String TIME_FORMAT = "HHmmss";

    private static String TIMESTAMP_FORMAT = "yyyyMMddHHmmss";

    // The data name.
    public String name;

    // The data type: 1 number, 11 date, 12 time, 13 timestamp, 22 string,
    // 101 expression.
    public int dataType;

    // The operator, such as '=', '!=', '<', '>', '<=', '>=', 'BT' (between),
    // 'INN' (is not null), 'ISN' (is null), 'LK' (like), 'NK' (not like),
    // 'LL' (like left), 'RL' (like right), 'IN' (in), 'NIN' (not in).
    public String operator;

    // Values of the operands, stored as encoded strings. 'BT' uses both
    // elements; list operators keep several values in one element.
    private String[] values = {"", ""};

    /**
     * Constructs a ConditionLeafNode with given <code>name</code>,
     * <code>dataType</code> and <code>operator</code>.
     *
     * @param name
     *            The data name
     * @param dataType
     *            The data type
     * @param operator
     *            The operator
     */
    public ConditionLeafNode(String name, int dataType, String operator) {
        this.name = name;
        this.dataType = dataType;
        this.operator = operator;
        // Number slots start as "0" rather than empty text because getNumber passes the slot
        // straight to new BigDecimal, which throws on empty text. Every other type starts with
        // empty slots.
        if (dataType == RecordFieldFormat.TYPE_NUMBER) {
            for (int i = 0; i < values.length; ++i) {
                values[i] = "0";
            }
        } else {
            for (int i = 0; i < values.length; ++i) {
                values[i] = "";
            }
        }
    }
    /**
     * Constructs a ConditionLeafNode.
     */
    public ConditionLeafNode() {
    }

    /**
     * Gets the value of the array elements.
     *
     * @param elementIndex
     *            The index of the array to be returned
     * @return The value of the array
     */
    protected String getValue(int elementIndex) {
        // Returns the raw encoded text of a slot. values always has exactly two elements, so
        // elementIndex must be 0 or 1, or ArrayIndexOutOfBoundsException is thrown.
        return values[elementIndex];
    }

    /**
     * Gets the list of values of the array elements. In the list, multiple
     * values are separated by the delimiter string {@link #ELEMENT_SEPARATOR}.
     *
     * @param elementIndex
     *            The index of the array to be returned
     * @return The list of values of the array elements
     */
    protected String[] getValueList(int elementIndex) {
        // An empty slot yields an empty list rather than a list holding one empty entry.
        if (values[elementIndex].length() == 0) {
            return new String[0];
        }

        ArrayList<String> valueList = new ArrayList<String>();
        int beginIndex;
        int endIndex = 0;
        // Each entry is the text between the previous separator and the next one. Text after the
        // last separator is not returned, so a single value stored without a trailing separator
        // parses as an empty list. Tracing x/:y/: — the first search finds /: at 1 and yields x,
        // and endIndex moves to 3. The next search finds /: at 4 and yields y, and endIndex moves
        // to 6. The third search fails.
        while ((beginIndex = values[elementIndex].indexOf(ELEMENT_SEPARATOR,
                endIndex)) >= 0) {
            // stripOffDelimiter is applied with the same '/' character that setValueList passes to
            // appendDelimiter, so the two methods form a matched pair.
            valueList
                    .add(TokenParser.stripOffDelimiter(
                            values[elementIndex].substring(endIndex, beginIndex),
                            ELEMENT_DELIMITER));
            endIndex = beginIndex + ELEMENT_SEPARATOR.length();
        }

        return valueList.toArray(new String[0]);
    }

    protected String getValue() {
        // Slot 0 carries the operand for every operator; toSql reads slot 1 only as the upper
        // bound of BT.
        return values[0];
    }

    protected String[] getValueList() {
        return getValueList(0);
    }

    protected void setValue(int elementIndex, String value) {
        values[elementIndex] = value;
    }

    protected void setValueList(int elementIndex, String[] valueList) {
        // Every entry, the last one included, is followed by ELEMENT_SEPARATOR, and getValueList
        // needs that trailing separator to see the final entry. An empty array stores the empty
        // string, which reads back as an empty list.
        String value = "";
        for (int i = 0; i < valueList.length; ++i) {
            value += TokenParser.appendDelimiter(valueList[i], ELEMENT_DELIMITER)
                    + ELEMENT_SEPARATOR;
        }
        values[elementIndex] = value;
    }

    protected void setValue(String value) {
        values[0] = value;
    }

    protected void setValueList(String[] valueList) {
        setValueList(0, valueList);
    }

    /**
     * Gets the object value of the array elements.
     *
     * @param elementIndex
     *            The index of the array to be returned
     * @return The object value of the array elements
     */
    public Object getObject(int elementIndex) {
        // Dispatches on dataType to the matching typed getter, so the result is a BigDecimal,
        // String or Date. Code 101 returns the raw slot text unparsed, and an unknown type yields
        // an empty string.
        switch (dataType) {
        case RecordFieldFormat.TYPE_NUMBER:
            return getNumber(elementIndex);

        case 101:
            return getValue(elementIndex);

        case RecordFieldFormat.TYPE_VARCHAR:
            return getString(elementIndex);

        case RecordFieldFormat.TYPE_DATE:
            return getDate(elementIndex);

        case RecordFieldFormat.TYPE_TIME:
            return getTime(elementIndex);

        case RecordFieldFormat.TYPE_TIMESTAMP:
            return getTimestamp(elementIndex);

        default:
            return "";
        }
    }

    /**
     * Gets the starting reference to the object list of the array elements.
     *
     * @param elementIndex
     *            The index of the array to be returned
     * @return The starting reference to the object list
     */
    public Object[] getObjectList(int elementIndex) {
        // List counterpart of getObject. The array's runtime type follows dataType (BigDecimal[],
        // String[] or Date[]), and an unknown type yields an empty Object[].
        switch (dataType) {
        case RecordFieldFormat.TYPE_NUMBER:
            return getNumberList(elementIndex);

        case 101:
            return getValueList(elementIndex);

        case RecordFieldFormat.TYPE_VARCHAR:
            return getStringList(elementIndex);

        case RecordFieldFormat.TYPE_DATE:
            return getDateList(elementIndex);

        case RecordFieldFormat.TYPE_TIME:
            return getTimeList(elementIndex);

        case RecordFieldFormat.TYPE_TIMESTAMP:
            return getTimestampList(elementIndex);

        default:
            return new Object[0];
        }
    }

    public Object getObject() {
        return getObject(0);
    }

    public Object[] getObjectList() {
        return getObjectList(0);
    }

    public void setObject(int elementIndex, Object value) {
        // The cast is chosen by dataType, so the argument must be of the matching class or a
        // ClassCastException is thrown. A null value passes the cast; for numbers it then fails in
        // setNumber's toString call. An unknown dataType leaves the slot untouched.
        switch (dataType) {
        case RecordFieldFormat.TYPE_NUMBER:
            setNumber(elementIndex, (BigDecimal) value);
            break;

        case 101:
            setExpression(elementIndex, (String) value);
            break;

        case RecordFieldFormat.TYPE_VARCHAR:
            setString(elementIndex, (String) value);
            break;

        case RecordFieldFormat.TYPE_DATE:
            setDate(elementIndex, (Date) value);
            break;

        case RecordFieldFormat.TYPE_TIME:
            setTime(elementIndex, (Date) value);
            break;

        case RecordFieldFormat.TYPE_TIMESTAMP:
            setTimestamp(elementIndex, (Date) value);
            break;
        }
    }

    public void setObjectList(int elementIndex, Object[] valueList) {
        // Array casts check the array's own runtime type, not its contents. An Object[] that holds
        // only BigDecimal values still fails the BigDecimal[] cast, so callers must pass arrays
        // created with the element class.
        switch (dataType) {
        case RecordFieldFormat.TYPE_NUMBER:
            setNumberList(elementIndex, (BigDecimal[ ]) valueList);
            break;

        case 101:
            setExpressionList(elementIndex, (String[ ]) valueList);
            break;

        case RecordFieldFormat.TYPE_VARCHAR:
            setStringList(elementIndex, (String[ ]) valueList);
            break;

        case RecordFieldFormat.TYPE_DATE:
            setDateList(elementIndex, (Date[ ]) valueList);
            break;

        case RecordFieldFormat.TYPE_TIME:
            setTimeList(elementIndex, (Date[ ]) valueList);
            break;

        case RecordFieldFormat.TYPE_TIMESTAMP:
            setTimestampList(elementIndex, (Date[ ]) valueList);
            break;
        }
    }

    public void setObject(Object value) {
        setObject(0, value);
    }

    public void setObjectList(Object[] valueList) {
        setObjectList(0, valueList);
    }

    /**
     * Gets the number value of the array elements.
     *
     * @param elementIndex
     *            The index of the array to be returned
     * @return The number value of the array elements
     */
    public BigDecimal getNumber(int elementIndex) {
        // The slot is parsed without a guard, so non-numeric or empty text throws
        // NumberFormatException here, unlike the date and time getters, which fall back to the
        // epoch. Non-number types always read as zero.
        if (dataType == RecordFieldFormat.TYPE_NUMBER) {
            return new BigDecimal(getValue(elementIndex));
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Gets the list of number values of the array elements.
     *
     * @param elementIndex
     *            The index of the array to be returned
     * @return The list of number values
     */
    public BigDecimal[] getNumberList(int elementIndex) {
        // Each entry is parsed separately, and one non-numeric entry aborts the whole call with
        // NumberFormatException. For a non-number type the result holds one zero per stored entry.
        String[] valueList = getValueList(elementIndex);
        BigDecimal[] numberList = new BigDecimal[valueList.length];
        for (int i = 0; i < valueList.length; ++i) {
            if (dataType == RecordFieldFormat.TYPE_NUMBER) {
                numberList[i] = new BigDecimal(valueList[i]);
            } else {
                numberList[i] = BigDecimal.ZERO;
            }
        }

        return numberList;
    }

    public BigDecimal getNumber() {
        return getNumber(0);
    }

    public BigDecimal[] getNumberList() {
        return getNumberList(0);
    }

    public void setNumber(int elementIndex, BigDecimal value) {
        // BigDecimal.toString keeps the scale: 1.50 is stored as 1.50, and 1E+3 keeps its exponent
        // form, which new BigDecimal reads back unchanged. Other types ignore the call.
        if (dataType == RecordFieldFormat.TYPE_NUMBER) {
            setValue(elementIndex, value.toString());
        }
    }

    public void setNumberList(int elementIndex, BigDecimal[] valueList) {
        if (dataType == RecordFieldFormat.TYPE_NUMBER) {
            // All entries are converted before setValueList runs. A null entry therefore throws
            // NullPointerException while the slot still holds its old list.
            String[] value = new String[valueList.length];
            for (int i = 0; i < valueList.length; ++i) {
                value[i] = valueList[i].toString();
            }

            setValueList(elementIndex, value);
        }
    }

    public void setNumber(BigDecimal value) {
        setNumber(0, value);
    }

    public void setNumberList(BigDecimal[] valueList) {
        setNumberList(0, valueList);
    }

    /**
     * Returns string value of the array elements.
     *
     * @param elementIndex
     *            The index of the array to be returned
     *
     * @return The string value of the array.<br>
     */
    public String getString(int elementIndex) {
        // A type mismatch yields an empty string rather than the stored text.
        if (dataType == RecordFieldFormat.TYPE_VARCHAR) {
            return getValue(elementIndex);
        } else {
            return "";
        }
    }

    /**
     * Gets the list of string values of the array elements.
     *
     * @param elementIndex
     *            The index of the array to be returned
     * @return The list of string values
     */
    public String[] getStringList(int elementIndex) {
        // For non-string types the array keeps its length but every entry is blanked, so the
        // length still reflects the stored entry count.
        String[] stringList = getValueList(elementIndex);

        if (dataType == RecordFieldFormat.TYPE_VARCHAR)
            return stringList;

        for (int i = 0; i < stringList.length; ++i) {
            stringList[i] = "";
        }
        return stringList;
    }

    public String getString() {
        return getString(0);
    }

    public String[] getStringList() {
        return getStringList(0);
    }

    /**
     * Sets the string value of the array elements. Ignored unless the data
     * type is string.
     *
     * @param elementIndex
     *            The index of the array to be set.
     * @param value
     *            The string value of the array.
     */
    public void setString(int elementIndex, String value) {
        if (dataType == RecordFieldFormat.TYPE_VARCHAR) {
            setValue(elementIndex, value);
        }
    }

    public void setStringList(int elementIndex, String[] valueList) {
        // Ignored for other types, like setString.
        if (dataType == RecordFieldFormat.TYPE_VARCHAR) {
            setValueList(elementIndex, valueList);
        }
    }

    public void setString(String value) {
        setString(0, value);
    }

    public void setStringList(String[] valueList) {
        setStringList(0, valueList);
    }

    /**
     * Gets the Date instance of date type of the array elements.
     *
     * @param elementIndex
     *            The index of the array to be returned.
     * @return The Date instance of date type of the array.
     */
    public Date getDate(int elementIndex) {
        try {
            // The first 8 characters of timestamp text form the date part. Any failure returns new
            // Date(0), the epoch, so a bad value cannot be told apart from a stored epoch.
            // Failures include text too short for substring, text that does not match the pattern,
            // and a null slot.
            if (dataType == RecordFieldFormat.TYPE_DATE) {
                return new SimpleDateFormat(DATE_FORMAT)
                        .parse(getValue(elementIndex));
            } else if (dataType == RecordFieldFormat.TYPE_TIMESTAMP) {
                return new SimpleDateFormat(DATE_FORMAT).parse(getValue(
                        elementIndex).substring(0, 8));
            } else {
                // Types without a date part read as the epoch.
                return new Date(0);
            }
        } catch (Throwable e) {
            return new Date(0);
        }
    }

    /**
     * Gets the starting reference to the Date instance list of date type of the
     * array elements.
     *
     * @param elementIndex
     *            The index of the array to be returned.
     * @return The starting reference to the Date instance list of date type
     */
    public Date[] getDateList(int elementIndex) {
        // Applies the getDate rules entry by entry, so one bad entry becomes the epoch without
        // affecting the others.
        String[] valueList = getValueList(elementIndex);
        Date[] dateList = new Date[valueList.length];
        for (int i = 0; i < valueList.length; ++i) {
            try {
                if (dataType == RecordFieldFormat.TYPE_DATE) {
                    dateList[i] = new SimpleDateFormat(DATE_FORMAT)
                            .parse(valueList[i]);
                } else if (dataType == RecordFieldFormat.TYPE_TIMESTAMP) {
                    dateList[i] = new SimpleDateFormat(DATE_FORMAT)
                            .parse(valueList[i].substring(0, 8));
                } else {
                    dateList[i] = new Date(0);
                }
            } catch (Throwable e) {
                dateList[i] = new Date(0);
            }
        }

        return dateList;
    }

    public Date getDate() {
        return getDate(0);
    }

    public Date[] getDateList() {
        return getDateList(0);
    }

    public void setDate(int elementIndex, Date date) {
        // A date stored into a timestamp slot gets 000000 appended: midnight of that day, in the
        // 14-character timestamp layout. Other types ignore the call.
        if (dataType == RecordFieldFormat.TYPE_DATE) {
            setValue(elementIndex, (new SimpleDateFormat(DATE_FORMAT))
                    .format(date));
        } else if (dataType == RecordFieldFormat.TYPE_TIMESTAMP) {
            setValue(elementIndex, (new SimpleDateFormat(DATE_FORMAT))
                    .format(date) + "000000");
        }
    }

    public void setDateList(int elementIndex, Date[] dateList) {
        // Only date and timestamp types are handled; the inner branches repeat the setDate rules
        // for each entry.
        if (dataType == RecordFieldFormat.TYPE_DATE || dataType == RecordFieldFormat.TYPE_TIMESTAMP) {
            String[] valueList = new String[dateList.length];
            for (int i = 0; i < dateList.length; ++i) {
                if (dataType == RecordFieldFormat.TYPE_DATE) {
                    valueList[i] = (new SimpleDateFormat(DATE_FORMAT))
                            .format(dateList[i]);
                } else if (dataType == RecordFieldFormat.TYPE_TIMESTAMP) {
                    valueList[i] = (new SimpleDateFormat(DATE_FORMAT))
                            .format(dateList[i])
                            + "000000";
                }
            }

            setValueList(elementIndex, valueList);
        }
    }

    public void setDate(Date date) {
        setDate(0, date);
    }

    public void setDateList(Date[] dateList) {
        setDateList(0, dateList);
    }

    /**
     * Gets the array elements of Date instance of time type.
     *
     * @param elementIndex
     *            The index of the array to be returned
     * @return The Date instance of the array of time type.
     */
    public Date getTime(int elementIndex) {
        try {
            // substring(8) takes everything after the 8-character date part of a timestamp. A time
            // parsed on its own carries the epoch day as its date, since SimpleDateFormat fills
            // unparsed fields from the epoch.
            if (dataType == RecordFieldFormat.TYPE_TIME) {
                return new SimpleDateFormat(TIME_FORMAT)
                        .parse(getValue(elementIndex));
            } else if (dataType == RecordFieldFormat.TYPE_TIMESTAMP) {
                return new SimpleDateFormat(TIME_FORMAT).parse(getValue(
                        elementIndex).substring(8));
            } else {
                // Types without a time part read as the epoch, as do failed parses below.
                return new Date(0);
            }
        } catch (Throwable e) {
            return new Date(0);
        }
    }

    /**
     * Gets the starting reference to the Date instance list of Time type of the
     * array elements.
     *
     * @param elementIndex
     *            The index of the array to be returned
     * @return The starting reference to the Date instance list of Time type
     */
    public Date[] getTimeList(int elementIndex) {
        String[] valueList = getValueList(elementIndex);
        Date[] timeList = new Date[valueList.length];
        for (int i = 0; i < valueList.length; ++i) {
            try {
                if (dataType == RecordFieldFormat.TYPE_TIME) {
                    timeList[i] = new SimpleDateFormat(TIME_FORMAT)
                            .parse(valueList[i]);
                } else if (dataType == RecordFieldFormat.TYPE_TIMESTAMP) {
                    timeList[i] = new SimpleDateFormat(TIME_FORMAT)
                            .parse(valueList[i].substring(8));
                } else {
                    timeList[i] = new Date(0);
                }
            } catch (Throwable e) {
                timeList[i] = new Date(0);
            }
        }

        return timeList;
    }

    public Date getTime() {
        return getTime(0);
    }

    public Date[] getTimeList() {
        return getTimeList(0);
    }

    public void setTime(int elementIndex, Date time) {
        // Setting a time on a timestamp slot discards the slot's old date part. The new date part
        // is new Date(0) formatted in the default time zone, so it is the epoch day as seen in
        // that zone.
        if (dataType == RecordFieldFormat.TYPE_TIME) {
            setValue(elementIndex, (new SimpleDateFormat(TIME_FORMAT))
                    .format(time));
        } else if (dataType == RecordFieldFormat.TYPE_TIMESTAMP) {
            setValue(
                    elementIndex,
                    (new SimpleDateFormat(DATE_FORMAT)).format(new Date(0))
                            + (new SimpleDateFormat(TIME_FORMAT)).format(time));
        }
    }

    public void setTimeList(int elementIndex, Date[] timeList) {
        // Entry-by-entry form of setTime; every timestamp entry receives the same epoch date
        // prefix.
        if (dataType == RecordFieldFormat.TYPE_TIME || dataType == RecordFieldFormat.TYPE_TIMESTAMP) {
            String[] valueList = new String[timeList.length];
            for (int i = 0; i < timeList.length; ++i) {
                if (dataType == RecordFieldFormat.TYPE_TIME) {
                    valueList[i] = (new SimpleDateFormat(TIME_FORMAT))
                            .format(timeList[i]);
                } else if (dataType == RecordFieldFormat.TYPE_TIMESTAMP) {
                    valueList[i] = (new SimpleDateFormat(DATE_FORMAT))
                            .format(new Date(0))
                            + (new SimpleDateFormat(TIME_FORMAT))
                                    .format(timeList[i]);
                }
            }

            setValueList(elementIndex, valueList);
        }
    }

    public void setTime(Date time) {
        setTime(0, time);
    }

    public void setTimeList(Date[] timeList) {
        setTimeList(0, timeList);
    }

    /**
     * Gets the array elements of Date instance of TimeStamp type.
     *
     * @param elementIndex
     *            The index of the array to be returned
     * @return The Date instance of the array of TimeStamp type.
     */
    public Date getTimestamp(int elementIndex) {
        try {
            // Each type is parsed with its own full pattern. A date slot yields midnight of that
            // day, a time slot yields that time on the epoch day, and only a timestamp slot uses
            // the 14-character pattern.
            if (dataType == RecordFieldFormat.TYPE_DATE) {
                return new SimpleDateFormat(DATE_FORMAT)
                        .parse(getValue(elementIndex));
            } else if (dataType == RecordFieldFormat.TYPE_TIME) {
                return new SimpleDateFormat(TIME_FORMAT)
                        .parse(getValue(elementIndex));
            } else if (dataType == RecordFieldFormat.TYPE_TIMESTAMP) {
                return new SimpleDateFormat(TIMESTAMP_FORMAT)
                        .parse(getValue(elementIndex));
            } else {
                return new Date(0);
            }
        } catch (Throwable t) {
            return new Date(0);
        }
    }

    /**
     * Gets the starting reference of the Date instance list of the the array
     * elements of TimeStamp type.
     *
     * @param elementIndex
     *            The index of the array to be returned
     * @return The Date instance list of the array of TimeStamp type.
     */
    public Date[] getTimestampList(int elementIndex) {
        String[] valueList = getValueList(elementIndex);
        Date[] timestampList = new Date[valueList.length];
        for (int i = 0; i < valueList.length; ++i) {
            try {
                // Applies the getTimestamp rules entry by entry, with the same epoch fallback for
                // each failed entry.
                if (dataType == RecordFieldFormat.TYPE_DATE) {
                    timestampList[i] = new SimpleDateFormat(DATE_FORMAT)
                            .parse(valueList[i]);
                } else if (dataType == RecordFieldFormat.TYPE_TIME) {
                    timestampList[i] = new SimpleDateFormat(TIME_FORMAT)
                            .parse(valueList[i]);
                } else if (dataType == RecordFieldFormat.TYPE_TIMESTAMP) {
                    timestampList[i] = new SimpleDateFormat(TIMESTAMP_FORMAT)
                            .parse(valueList[i]);
                } else {
                    timestampList[i] = new Date(0);
                }
            } catch (Throwable t) {
                timestampList[i] = new Date(0);
            }
        }

        return timestampList;
    }

    public Date getTimestamp() {
        return getTimestamp(0);
    }

    public Date[] getTimestampList() {
        return getTimestampList(0);
    }

    public void setTimestamp(int elementIndex, Date timestamp) {
        // The Date is cut down to the type's pattern: a date slot keeps only the day and a time
        // slot only the time of day.
        if (dataType == RecordFieldFormat.TYPE_DATE) {
            setValue(elementIndex, (new SimpleDateFormat(DATE_FORMAT))
                    .format(timestamp));
        } else if (dataType == RecordFieldFormat.TYPE_TIME) {
            setValue(elementIndex, (new SimpleDateFormat(TIME_FORMAT))
                    .format(timestamp));
        } else if (dataType == RecordFieldFormat.TYPE_TIMESTAMP) {
            setValue(elementIndex, (new SimpleDateFormat(TIMESTAMP_FORMAT))
                    .format(timestamp));
        }
    }

    public void setTimpstamp(int elementIndex, Date timestamp) {
        // Delegates unchanged to setTimestamp, so both names have the same effect.
        setTimestamp(elementIndex, timestamp);
    }

    public void setTimestampList(int elementIndex, Date[] timestampList) {
        // The final else covers only the timestamp type, because this test already limits dataType
        // to the three date-like types.
        if (dataType == RecordFieldFormat.TYPE_DATE || dataType == RecordFieldFormat.TYPE_TIME
                || dataType == RecordFieldFormat.TYPE_TIMESTAMP) {
            String[] valueList = new String[timestampList.length];
            for (int i = 0; i < timestampList.length; ++i) {
                if (dataType == RecordFieldFormat.TYPE_DATE) {
                    valueList[i] = (new SimpleDateFormat(DATE_FORMAT))
                            .format(timestampList[i]);
                } else if (dataType == RecordFieldFormat.TYPE_TIME) {
                    valueList[i] = (new SimpleDateFormat(TIME_FORMAT))
                            .format(timestampList[i]);
                } else {
                    valueList[i] = (new SimpleDateFormat(TIMESTAMP_FORMAT))
                            .format(timestampList[i]);
                }
            }

            setValueList(elementIndex, valueList);
        }
    }

    public void setTimestamp(Date timestamp) {
        setTimestamp(0, timestamp);
    }

    public void setTimpstamp(Date timestamp) {
        setTimestamp(0, timestamp);
    }

    public void setTimestampList(Date[] timestampList) {
        setTimestampList(0, timestampList);
    }

    /**
     * Gets the expression value of the array elements.
     *
     * @param elementIndex
     *            The index of the array to be returned
     * @return The expression value of the array.
     */
    public String getExpression(int elementIndex) {
        // Code 101 holds expression text, which is returned as stored and never parsed.
        if (dataType == 101) {
            return getValue(elementIndex);
        } else {
            return "";
        }
    }

    /**
     * Gets the list of expression values of the array elements.
     *
     * @param elementIndex
     *            The index of the array to be returned
     * @return The list of expression values
     */
    public String[] getExpressionList(int elementIndex) {
        String[] valueList = getValueList(elementIndex);
        // For other types the entries are blanked, matching getStringList.
        if (dataType == 101) {
            return valueList;
        }
        for (int i = 0; i < valueList.length; ++i) {
            valueList[i] = "";
        }
        return valueList;
    }

    public String getExpression() {
        return getExpression(0);
    }

    public String[] getExpressionList() {
        return getExpressionList(0);
    }

    /**
     * Sets the expression value of the array elements. Ignored unless the
     * data type is expression.<br>
     *
     * @param elementIndex
     *            The index of the array value.
     * @param value
     *            The expression value of array.
     */
    public void setExpression(int elementIndex, String value) {
        if (dataType == 101) {
            setValue(elementIndex, value);
        }
    }

    public void setExpressionList(int elementIndex, String[] valueList) {
        // Ignored for other types, like setExpression.
        if (dataType == 101) {
            setValueList(elementIndex, valueList);
        }
    }

    public void setExpression(String value) {
        setExpression(0, value);
    }

    public void setExpressionList(String[] valueList) {
        setExpressionList(0, valueList);
    }

    /**
     * Returns the value as a string to be used in a database statement. If
     * the operator is "IN" or "NIN", the values of the list are joined by
     * commas and enclosed in parentheses.
     *
     * @param elementIndex
     *            The index of the array value to be converted.
     * @return The string information.
     */
    public String getAsDbValue(int elementIndex) {
        // Single-slot form. Number text is normalized by toDbNumber, and expression text is
        // inserted as is. String, date, time and timestamp text passes through appendDelimiter
        // with a single quote and is wrapped in quotes. Date-like values are further wrapped in
        // the $STRTODATE$, $STRTOTIME$ or $STRTODATETIME$ marker names, which this class emits
        // literally.
        if (!operator.equals("IN") && !operator.equals("NIN")) {
            switch (dataType) {
            case RecordFieldFormat.TYPE_NUMBER:
                return toDbNumber(getValue(elementIndex));

            case 101:
                return getValue(elementIndex);

            case RecordFieldFormat.TYPE_VARCHAR:
                return "'"
                        + TokenParser.appendDelimiter(getValue(elementIndex),
                                '\'') + "'";

            case RecordFieldFormat.TYPE_DATE:
                return "$STRTODATE$('"
                        + TokenParser.appendDelimiter(getValue(elementIndex),
                                '\'') + "')";

            case RecordFieldFormat.TYPE_TIME:
                return "$STRTOTIME$('"
                        + TokenParser.appendDelimiter(getValue(elementIndex),
                                '\'') + "')";

            case RecordFieldFormat.TYPE_TIMESTAMP:
                return "$STRTODATETIME$('"
                        + TokenParser.appendDelimiter(getValue(elementIndex),
                                '\'') + "')";

            default:
                return "";
            }
        }
        // IN and NIN read the slot as a list and join the converted entries with a comma and space
        // inside parentheses. Number entries 1.50 and 007 give (1.50, 7), and an empty list gives
        // ().
        StringBuffer sql = new StringBuffer();
        sql.append('(');
        String[] valueList = getValueList(elementIndex);
        for (int i = 0; i < valueList.length; ++i) {
            if (i > 0) {
                sql.append(", ");
            }

            switch (dataType) {
            case RecordFieldFormat.TYPE_NUMBER:
                sql.append(toDbNumber(valueList[i]));
                break;

            case 101:
                sql.append(valueList[i]);
                break;

            case RecordFieldFormat.TYPE_VARCHAR:
                sql.append("'" + TokenParser.appendDelimiter(valueList[i], '\'')
                        + "'");
                break;

            case RecordFieldFormat.TYPE_DATE:
                sql.append("$STRTODATE$('"
                        + TokenParser.appendDelimiter(valueList[i], '\'')
                        + "')");
                break;

            case RecordFieldFormat.TYPE_TIME:
                sql.append("$STRTOTIME$('"
                        + TokenParser.appendDelimiter(valueList[i], '\'')
                        + "')");
                break;

            case RecordFieldFormat.TYPE_TIMESTAMP:
                sql.append("$STRTODATETIME$('"
                        + TokenParser.appendDelimiter(valueList[i], '\'')
                        + "')");
                break;
            }
        }
        sql.append(')');

        return sql.toString();
    }

    private static String toDbNumber(String value) {
        // Null or blank text is returned untouched (blank text is not trimmed), so an unset slot
        // yields no literal instead of an exception.
        if (value == null || value.trim().length() == 0) {
            return value;
        }
        // The trimmed text is parsed, so non-numeric input throws NumberFormatException. toString
        // keeps the scale but drops leading zeros: " 007 " becomes 7, and 1.50 stays 1.50.
        return new BigDecimal(value.trim()).toString();
    }

    @Override
    public String encode() {
        // Fields are written in a fixed order: name, type code, operator, slot 0, slot 1. Each
        // passes through appendDelimiter with '|' and ends with |;. decode reads them back by
        // position, so the order here and there must match.
        String code = "";

        code += TokenParser.appendDelimiter(name, '|') + "|;";
        code += TokenParser.appendDelimiter(Integer.toString(dataType), '|')
                + "|;";
        code += TokenParser.appendDelimiter(operator, '|') + "|;";

        for (int i = 0; i < values.length; ++i) {
            code += TokenParser.appendDelimiter(values[i], '|') + "|;";
        }

        return code;
    }

    @Override
    public void decode(String code) throws FormatException {
        // Reads at most five fields (three header fields plus one per slot), each up to the next
        // |;, consuming the code as it goes. If the separator runs out, the loop stops and the
        // remaining fields keep their current values rather than being reset.
        String separator = "|;";
        int separatorLength = separator.length();
        for (int i = 0; i < 3 + values.length; ++i) {
            int endIndex = code.indexOf(separator);
            if (endIndex < 0) {
                break;
            }
            // Each field is stripped with the same '|' character that encode passed to
            // appendDelimiter.
            String element = TokenParser.stripOffDelimiter(
                    code.substring(0, endIndex), '|');

            switch (i) {
            case 0:
                name = element;
                break;

            case 1:
                // A non-integer type field makes Integer.parseInt throw NumberFormatException out
                // of decode, and the name already read stays changed.
                dataType = Integer.parseInt(element);
                break;

            case 2:
                operator = element;
                break;

            default:
                // Slots are stored as read; unlike the constructor, decode does not put 0 into an
                // empty number slot.
                values[i - 3] = element;
                break;
            }
            // Dropping the consumed field and its separator lets the next indexOf find the
            // following field.
            code = code.substring(endIndex + separatorLength);
        }
    }

    public String getAsString(int elementIndex) {
        // Produces display text, not SQL. Date, time and timestamp values go through the default
        // locale's DateFormat instances, and unparseable date-like slots show as the epoch.
        // Numbers go through getNumber, so an invalid number slot throws.
        if (!operator.equals("IN") && !operator.equals("NIN")) {
            switch (dataType) {
            case RecordFieldFormat.TYPE_NUMBER:
                return getNumber(elementIndex).toString();

            case 101:
                return getValue(elementIndex);

            case RecordFieldFormat.TYPE_VARCHAR:
                return getValue(elementIndex);

            case RecordFieldFormat.TYPE_DATE:
                return SimpleDateFormat.getDateInstance().format(
                        getDate(elementIndex));

            case RecordFieldFormat.TYPE_TIME:
                return SimpleDateFormat.getTimeInstance().format(
                        getTime(elementIndex));

            case RecordFieldFormat.TYPE_TIMESTAMP:
                return SimpleDateFormat.getDateTimeInstance().format(
                        getTimestamp(elementIndex));

            default:
                return "";
            }
        }
        // IN and NIN join the typed list with a comma and space inside parentheses. Strings are
        // not quoted here, unlike in getAsDbValue.
        StringBuffer sql = new StringBuffer();
        sql.append('(');
        switch (dataType) {
        case RecordFieldFormat.TYPE_NUMBER:
            BigDecimal[] numberList = getNumberList(elementIndex);
            for (int i = 0; i < numberList.length; ++i) {
                if (i > 0) {
                    sql.append(", ");
                }
                sql.append(numberList[i].toString());
            }
            break;

        case 101:
            String[] expressionList = getExpressionList(elementIndex);
            for (int i = 0; i < expressionList.length; ++i) {
                if (i > 0) {
                    sql.append(", ");
                }
                sql.append(expressionList[i]);
            }
            break;

        case RecordFieldFormat.TYPE_VARCHAR:
            String[] stringList = getStringList(elementIndex);
            for (int i = 0; i < stringList.length; ++i) {
                if (i > 0) {
                    sql.append(", ");
                }
                sql.append(stringList[i]);
            }
            break;

        case RecordFieldFormat.TYPE_DATE:
            Date[] dateList = getDateList(elementIndex);
            for (int i = 0; i < dateList.length; ++i) {
                if (i > 0) {
                    sql.append(", ");
                }
                sql.append(SimpleDateFormat.getDateInstance().format(
                        dateList[i]));
            }
            break;

        case RecordFieldFormat.TYPE_TIME:
            Date[] timeList = getTimeList(elementIndex);
            for (int i = 0; i < timeList.length; ++i) {
                if (i > 0) {
                    sql.append(", ");
                }
                sql.append(SimpleDateFormat.getTimeInstance().format(
                        timeList[i]));
            }
            break;

        case RecordFieldFormat.TYPE_TIMESTAMP:
            Date[] timestampList = getTimestampList(elementIndex);
            for (int i = 0; i < timestampList.length; ++i) {
                if (i > 0) {
                    sql.append(", ");
                }
                sql.append(SimpleDateFormat.getDateTimeInstance().format(
                        timestampList[i]));
            }
            break;
        }
        sql.append(')');

        return sql.toString();
    }

    public String getAsString() {
        return getAsString(0);
    }

    public String toSql(HashMap<String, String> extendMap) {
        // An empty name or operator disables the condition and returns an empty string. A null
        // name or operator, as left by the no-argument constructor, throws NullPointerException
        // here.
        if (name.length() == 0 || operator.length() == 0) {
            return "";
        }
        String dataName = name;
        String[] dataValues = new String[values.length];
        // Both slots are converted even when the operator uses only one. For the number type, a
        // non-numeric slot 1 makes the call throw even for operators that ignore it.
        for (int i = 0; i < values.length; ++i) {
            dataValues[i] = getAsDbValue(i);
        }

        String condStr = "";

        if (extendMap != null) {
            // Only expression operands go through the map: replaceToken rewrites each converted
            // slot using extendMap.
            if (dataType == 101) {
                for (int i = 0; i < dataValues.length; ++i) {
                    dataValues[i] = new TokenParser(dataValues[i],
                            TokenParser.DEFAULT_DELIMITERS)
                            .replaceToken(extendMap);
                }
            }
            // A mapped name replaces the data name, and names absent from the map are used as
            // given. A key mapped to null or to an empty string drops the whole condition and
            // returns an empty string.
            if (extendMap.containsKey(dataName)) {
                String extendName = extendMap.get(dataName);
                if (extendName == null || extendName.length() == 0) {
                    return "";
                }
                dataName = extendName;
            }
        }
        // These flags and indexes describe an ANY, SOME or ALL subquery written as the data name.
        // Unless every check below succeeds, they end up cleared and the name is used as a plain
        // operand.
        boolean isSubquery = false;
        boolean isAny = false;
        boolean isAll = false;
        int subqueryStartIndex = -1;
        int subqueryStopIndex = -1;
        String dataArgument = null;
        boolean hasWhere = false;
        // A candidate is a name that begins with ANY, SOME or ALL, in any case, followed by at
        // least one more character. The prefix alone is not enough, as the checks below show.
        if (dataName.length() > 3
                && dataName.substring(0, 3).equalsIgnoreCase("ANY")) {
            isAny = true;
            subqueryStartIndex = 3;
        } else if (dataName.length() > 4
                && dataName.substring(0, 4).equalsIgnoreCase("SOME")) {
            isAny = true;
            subqueryStartIndex = 4;
        } else if (dataName.length() > 3
                && dataName.substring(0, 3).equalsIgnoreCase("ALL")) {
            isAll = true;
            subqueryStartIndex = 3;
        }
        if (subqueryStartIndex >= 0) {

            // The quantifier must be followed by a parenthesized subquery.
            isSubquery = false;
            // The first non-blank character after the prefix must be '(', and subqueryStartIndex
            // moves to that parenthesis. A name such as ANYTHING stops at T and leaves isSubquery
            // false, so it is treated as a plain column name.
            for (int i = subqueryStartIndex; i < dataName.length(); ++i) {
                char c = dataName.charAt(i);
                if (c == '(') {
                    subqueryStartIndex = i;
                    isSubquery = true;
                    break;
                } else if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                    break;
                }
            }

            if (isSubquery) {
                isSubquery = false;
                // Scanning back from the end, the last non-blank character must be ')' and must
                // lie after the opening parenthesis; subqueryStopIndex records it.
                for (int i = dataName.length() - 1; i > subqueryStartIndex; --i) {
                    char c = dataName.charAt(i);
                    if (c == ')') {
                        subqueryStopIndex = i;
                        isSubquery = true;
                        break;
                    } else if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                        break;
                    }
                }
            }

            if (isSubquery) {

                // The compared operand is the select list of the subquery.
                isSubquery = false;
                int selectIndex = -1;
                int fromIndex = -1;
                // The token loop runs to the end, so selectIndex is the end of the last SELECT
                // token and fromIndex the start of the last FROM token. A WHERE token anywhere in
                // the name sets hasWhere.
                for (TokenParser tp = new TokenParser(
                        dataName); tp.find();) {
                    String token = tp.get();
                    if (token.equalsIgnoreCase("SELECT")) {
                        selectIndex = tp.getEndIndex();
                    } else if (token.equalsIgnoreCase("FROM")) {
                        fromIndex = tp.getBeginIndex();
                    } else if (token.equalsIgnoreCase("WHERE")) {
                        hasWhere = true;
                    }
                }
                // The trimmed text between SELECT and FROM is the select list, which becomes the
                // left operand of the comparison. If SELECT does not precede FROM, the quantifier
                // is dropped.
                if (selectIndex >= 0 && selectIndex < fromIndex) {
                    isSubquery = true;

                    dataArgument = dataName.substring(selectIndex, fromIndex)
                            .trim();
                }
            }
            // Every failed check arrives here and falls back to the full data name as operand.
            if (!isSubquery) {
                isAny = false;
                isAll = false;
            }
        }

        String operatorStr = "";
        // LL and RL map to the same LIKE keyword as LK; they differ only in where the % wildcards
        // go below. An unrecognised operator leaves operatorStr empty and, through the final else,
        // yields an empty condition.
        if (operator.equals("=")) {
            operatorStr = " = ";
        } else if (operator.equals("!=")) {
            operatorStr = " <> ";
        } else if (operator.equals("<=")) {
            operatorStr = " <= ";
        } else if (operator.equals("<")) {
            operatorStr = " < ";
        } else if (operator.equals(">=")) {
            operatorStr = " >= ";
        } else if (operator.equals(">")) {
            operatorStr = " > ";
        } else if (operator.equals("BT")) {
            operatorStr = " BETWEEN ";
        } else if (operator.equals("INN")) {
            operatorStr = " IS NOT NULL";
        } else if (operator.equals("ISN")) {
            operatorStr = " IS NULL";
        } else if (operator.equals("LK")) {
            operatorStr = " LIKE ";
        } else if (operator.equals("NK")) {
            operatorStr = " NOT LIKE ";
        } else if (operator.equals("LL")) {
            operatorStr = " LIKE ";
        } else if (operator.equals("RL")) {
            operatorStr = " LIKE ";
        } else if (operator.equals("IN")) {
            operatorStr = " IN ";
        } else if (operator.equals("NIN")) {
            operatorStr = " NOT IN ";
        }

        // Under ANY, SOME or ALL the select list is compared; otherwise the data name, possibly
        // mapped, is compared.
        String operandStr = isAny || isAll ? dataArgument : dataName;
        if (operator.equals("=") || operator.equals("!=")
                || operator.equals("<=") || operator.equals("<")
                || operator.equals(">=") || operator.equals(">")) {
            condStr = operandStr + operatorStr + dataValues[0];
        } else if (operator.equals("BT")) {
            // BT joins both slots: a number node named AMT with slots 10 and 20 gives AMT BETWEEN
            // 10 AND 20.
            condStr = operandStr + operatorStr + dataValues[0] + " AND "
                    + dataValues[1];
        } else if (operator.equals("INN") || operator.equals("ISN")) {
            // Null tests take no operand value.
            condStr = operandStr + operatorStr;
        } else if (operator.equals("IN") || operator.equals("NIN")) {
            // dataValues[0] already carries the parentheses built by getAsDbValue.
            condStr = operandStr + operatorStr + dataValues[0];
        } else {

            // The LIKE forms read the raw slot text rather than dataValues, since the wildcards
            // must sit inside the quotes. For a string slot ab, LK gives '%ab%', LL gives 'ab%'
            // and RL gives '%ab'. NK reuses the LK pattern with NOT LIKE. Types other than string
            // and expression produce an empty condition for these operators.
            if (dataType == RecordFieldFormat.TYPE_VARCHAR) {
                if (operator.equals("LK")) {
                    condStr = operandStr + operatorStr + "'%"
                            + TokenParser.appendDelimiter(values[0], '\'')
                            + "%'";
                } else if (operator.equals("NK")) {
                    condStr = operandStr + operatorStr + "'%"
                            + TokenParser.appendDelimiter(values[0], '\'')
                            + "%'";
                } else if (operator.equals("LL")) {
                    condStr = operandStr + operatorStr + "'"
                            + TokenParser.appendDelimiter(values[0], '\'')
                            + "%'";
                } else if (operator.equals("RL")) {
                    condStr = operandStr + operatorStr + "'%"
                            + TokenParser.appendDelimiter(values[0], '\'') + "'";
                }
            } else if (dataType == 101) {
                // Expression operands are unquoted SQL, so the wildcard literals are joined to
                // them with the $+$ marker name instead of being placed inside one literal.
                if (operator.equals("LK")) {
                    condStr = operandStr + operatorStr + "'%' $+$ "
                            + dataValues[0]
                            + " $+$ '%'";
                } else if (operator.equals("NK")) {
                    condStr = operandStr + operatorStr + "'%' $+$ "
                            + dataValues[0]
                            + " $+$ '%'";
                } else if (operator.equals("LL")) {
                    condStr = operandStr
                            + operatorStr
                            + dataValues[0]
                            + " $+$ '%'";
                } else if (operator.equals("RL")) {
                    condStr = operandStr
                            + operatorStr
                            + "'%' $+$ "
                            + dataValues[0];
                }
            }
        }

        // The comparison is wrapped into the subquery: the text from '(' up to the last ')' is
        // kept, the condition follows WHERE (or AND when the subquery already has a WHERE), and
        // the closing text is restored. For ANY (SELECT X FROM T), operator = and slot 5, this
        // yields EXISTS(SELECT X FROM T WHERE X = 5). ALL gives NOT EXISTS(... WHERE NOT X = 5).
        if (isAny || isAll) {
            condStr = (isAny ? "EXISTS" : "NOT EXISTS")
                    + dataName.substring(subqueryStartIndex, subqueryStopIndex)
                    + (hasWhere ? " AND " : " WHERE ") + (isAny ? "" : "NOT ") + condStr
                    + dataName.substring(subqueryStopIndex);
        }

        return condStr;
    }

    @Override
    public Object clone() {
        // The constructor resets the slots for the type, and then the array is replaced by a copy.
        // The clone and the original therefore never share a values array, and the String entries
        // themselves are immutable.
        ConditionLeafNode copy = new ConditionLeafNode(name, dataType, operator);
        copy.values = this.values.clone();

        return copy;
    }

    @Override
    public String toString() {
        // Always returns an empty string; encode, getAsString and toSql are the ways to render the
        // node.
        return "";
    }
}
