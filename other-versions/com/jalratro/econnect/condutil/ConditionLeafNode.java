/*
 * Holds one leaf of a condition tree: a column name, a data-type code, an operator code and two
 * string value slots. It turns them into SQL text, display text or a pipe-delimited encoding.
 * Every typed getter and setter converts through the string slots and is guarded by the data-type
 * code. A getter on a mismatched type returns a neutral default (zero, blank or the epoch), and a
 * setter on a mismatched type does nothing. toSql renders both slots through getAsDbValue, applies
 * key substitution, builds the operator clause and can wrap it in an EXISTS subquery for ANY, SOME
 * or ALL column names.
 */
package com.jalratro.econnect.condutil;

import com.jalratro.econnect.dataformat.FormatException;
import com.jalratro.econnect.util.TokenParser;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ConditionLeafNode extends ConditionNode {
  /**
   * Ends every element of a packed list value. setValueList writes it after each element,
   * including the last, and getValueList splits on it, so any text after the final separator is
   * not returned.
   */
  public static final String ELEMENT_SEPARATOR = "/:";
  /**
   * Escape character handed to TokenParser.appendDelimiter when packing and to stripOffDelimiter
   * when unpacking. Both sides must use the same character for a value to read back as it was
   * written.
   */
  public static final char ELEMENT_DELIMITER = '/';
  private static final long serialVersionUID = 5130265753171938006L;
  /**
   * These shared formatters fix the slot text: date slots hold yyyyMMdd and time slots hold
   * HHmmss. Timestamps hold the fourteen-character concatenation, which is why timestamp parsing
   * splits at index 8.
   */
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
  private static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
  private static SimpleDateFormat timestampFormat = new SimpleDateFormat(
      "yyyyMMddHHmmss");
  /**
   * Two value slots, indexes 0 and 1. Most operators read only slot 0, while "BT" uses both as
   * lower and upper bound. A fieldNo other than 0 or 1 throws ArrayIndexOutOfBoundsException.
   */
  private String[] values = {"", ""};
  public String name;
  /**
   * Selects the conversion every accessor uses: 1 BigDecimal, 11 date, 12 time, 13 timestamp, 22
   * plain string, 101 raw expression text. Any other code yields defaults on read and no change on
   * write.
   */
  public int dataType;
  /**
   * Operator code such as "=", "BT", "IN" or "LK". It must be non-null before getAsDbValue,
   * getAsString or toSql run, because each calls equals on it.
   */
  public String operator;

  /**
   * Leaves name and operator null and dataType 0, so the rendering methods fail until these are
   * set, for example by decode.
   */
  public ConditionLeafNode() {
  }

  public ConditionLeafNode(String name, int dataType, String operator) {
    this.name = name;
    this.dataType = dataType;
    this.operator = operator;

    // Numeric nodes start with "0" in both slots so getNumber can parse them before any value is
    // set; new BigDecimal("") would throw NumberFormatException.
    if (dataType == 1) {
      for (int i = 0; i < values.length; i++) {
        values[i] = "0";
      }
    } else {
      for (int i = 0; i < values.length; i++) {
        values[i] = "";
      }
    }
  }

  /**
   * Raw slot text with no type check; every typed getter builds on it.
   */
  protected String getValue(int fieldNo) {
    return values[fieldNo];
  }

  protected String[] getValueList(int fieldNo) {
    // An empty slot means an empty list, not a list with one empty element.
    if (values[fieldNo].length() == 0) {
      return new String[0];
    } else {
      int begin = 0;
      int end = -1;
      ArrayList list = new ArrayList();

      // Example: for slot text "a/:b/:" the substring "a" is taken (begin 0, end 1), then "b"
      // (begin 3, end 4), then the search from 6 fails and the loop ends with two elements.
      while ((end = values[fieldNo].indexOf(
          ELEMENT_SEPARATOR, begin)) >= 0) {
        list.add(TokenParser.stripOffDelimiter(
            values[fieldNo].substring(begin, end), ELEMENT_DELIMITER));
        // Skips the whole two-character separator before searching again.
        begin = end + ELEMENT_SEPARATOR.length();
      }

      return (String[]) list.toArray(new String[0]);
    }
  }

  protected String getValue() {
    return getValue(0);
  }

  protected String[] getValueList() {
    return getValueList(0);
  }

  protected void setValue(int fieldNo, String value) {
    values[fieldNo] = value;
  }

  /**
   * Each element goes through appendDelimiter and then gets the separator appended. An empty array
   * stores "", which getValueList reads back as an empty list.
   */
  protected void setValueList(int fieldNo, String[] values) {
    String value = "";

    for (int i = 0; i < values.length; i++) {
      value = value + TokenParser.appendDelimiter(values[i], ELEMENT_DELIMITER)
          + ELEMENT_SEPARATOR;
    }

    // The parameter shadows the field, hence this.values.
    this.values[fieldNo] = value;
  }

  protected void setValue(String value) {
    setValue(0, value);
  }

  protected void setValueList(String[] values) {
    setValueList(0, values);
  }

  /**
   * Dispatches on dataType to the matching typed getter. Code 101 returns the raw slot text, and
   * an unknown code returns an empty string rather than null.
   */
  public Object getObject(int fieldNo) {
    switch (dataType) {
      case 1:
        return getNumber(fieldNo);
      case 11:
        return getDate(fieldNo);
      case 12:
        return getTime(fieldNo);
      case 13:
        return getTimestamp(fieldNo);
      case 22:
        return getString(fieldNo);
      case 101:
        return getValue(fieldNo);
      default:
        return "";
    }
  }

  /**
   * Same dispatch for packed lists; an unknown code returns an empty array.
   */
  public Object[] getObjectList(int fieldNo) {
    switch (dataType) {
      case 1:
        return getNumberList(fieldNo);
      case 11:
        return getDateList(fieldNo);
      case 12:
        return getTimeList(fieldNo);
      case 13:
        return getTimestampList(fieldNo);
      case 22:
        return getStringList(fieldNo);
      case 101:
        return getValueList(fieldNo);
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

  /**
   * The argument's runtime type must match dataType: BigDecimal for 1, Date for 11 to 13, String
   * for 22 and 101. Otherwise the cast throws ClassCastException. An unknown code leaves the slot
   * unchanged.
   */
  public void setObject(int fieldNo, Object value) {
    switch (dataType) {
      case 1:

        setNumber(fieldNo, (BigDecimal)value);

        break;
      case 11:

        setDate(fieldNo, (Date)value);

        break;
      case 12:

        setTime(fieldNo, (Date)value);

        break;
      case 13:

        setTimestamp(fieldNo, (Date)value);

        break;
      case 22:

        setString(fieldNo, (String)value);

        break;
      case 101:

        setExpression(fieldNo, (String)value);

        break;

      default:
    }
  }

  /**
   * The cast is on the array type itself, so for code 11 a plain Object[] holding Date elements
   * still throws ClassCastException; the caller must pass a Date[].
   */
  public void setObjectList(int fieldNo, Object[] value) {
    switch (dataType) {
      case 1:

        setNumberList(fieldNo, (BigDecimal[])value);

        break;
      case 11:

        setDateList(fieldNo, (Date[])value);

        break;
      case 12:

        setTimeList(fieldNo, (Date[])value);

        break;
      case 13:

        setTimestampList(fieldNo, (Date[])value);

        break;
      case 22:

        setStringList(fieldNo, (String[])value);

        break;
      case 101:

        setExpressionList(fieldNo, (String[])value);

        break;

      default:
    }
  }

  public void setObject(Object value) {
    setObject(0, value);
  }

  public void setObjectList(Object[] value) {
    setObjectList(0, value);
  }

  public BigDecimal getNumber(int fieldNo) {
    if (dataType == 1) {
      // Throws NumberFormatException if the slot holds non-numeric text, for example after decode
      // of such text.
      return new BigDecimal(getValue(fieldNo));
    } else {
      return BigDecimal.ZERO;
    }
  }

  /**
   * For a non-numeric node the array still has the packed element count, filled with zeros.
   */
  public BigDecimal[] getNumberList(int fieldNo) {
    String[] list = getValueList(fieldNo);
    BigDecimal[] numbers = new BigDecimal[list.length];

    for (int i = 0; i < list.length; i++) {
      if (dataType == 1) {
        numbers[i] = new BigDecimal(list[i]);
      } else {
        numbers[i] = BigDecimal.ZERO;
      }
    }

    return numbers;
  }

  public BigDecimal getNumber() {
    return getNumber(0);
  }

  public BigDecimal[] getNumberList() {
    return getNumberList(0);
  }

  public void setNumber(int fieldNo, BigDecimal value) {
    if (dataType == 1) {
      // A null value throws NullPointerException. BigDecimal.toString may use exponent notation,
      // which new BigDecimal parses back in getNumber.
      setValue(fieldNo, value.toString());
    }
  }

  public void setNumberList(int fieldNo, BigDecimal[] value) {
    if (dataType == 1) {
      String[] numbers = new String[value.length];

      for (int i = 0; i < value.length; i++) {
        numbers[i] = value[i].toString();
      }

      setValueList(fieldNo, numbers);
    }
  }

  public void setNumber(BigDecimal value) {
    setNumber(0, value);
  }

  public void setNumberList(BigDecimal[] value) {
    setNumberList(0, value);
  }

  public String getString(int fieldNo) {
    if (dataType == 22) {
      return getValue(fieldNo);
    } else {
      return "";
    }
  }

  /**
   * For a non-string node the entries are blanked in place, so the length still reflects the
   * packed element count.
   */
  public String[] getStringList(int fieldNo) {
    String[] list = getValueList(fieldNo);

    if (dataType == 22) {
      return list;
    } else {
      for (int i = 0; i < list.length; i++) {
        list[i] = "";
      }

      return list;
    }
  }

  public String getString() {
    return getString(0);
  }

  public String[] getStringList() {
    return getStringList(0);
  }

  public void setString(int fieldNo, String value) {
    if (dataType == 22) {
      setValue(fieldNo, value);
    }
  }

  public void setStringList(int fieldNo, String[] value) {
    if (dataType == 22) {
      setValueList(fieldNo, value);
    }
  }

  public void setString(String value) {
    setString(0, value);
  }

  public void setStringList(String[] value) {
    setStringList(0, value);
  }

  public Date getDate(int fieldNo) {
    try {
      // A timestamp node's first eight characters are its yyyyMMdd part.
      if (dataType == 11) {
        return dateFormat.parse(getValue(fieldNo));
      } else if (dataType == 13) {
        return dateFormat.parse(getValue(fieldNo).substring(0, 8));
      } else {
        return new Date(0);
      }
    } catch (Throwable t) {
      return new Date(0);
    }
  }

  /**
   * Each element is parsed on its own, so one bad element becomes the epoch without affecting the
   * others.
   */
  public Date[] getDateList(int fieldNo) {
    String[] list = getValueList(fieldNo);
    Date[] dates = new Date[list.length];

    for (int i = 0; i < list.length; i++) {
      try {
        if (dataType == 11) {
          dates[i] = dateFormat.parse(list[i]);
        } else if (dataType == 13) {
          dates[i] = dateFormat.parse(list[i].substring(0, 8));
        } else {
          dates[i] = new Date(0);
        }
      } catch (Throwable t) {
        dates[i] = new Date(0);
      }
    }

    return dates;
  }

  public Date getDate() {
    return getDate(0);
  }

  public Date[] getDateList() {
    return getDateList(0);
  }

  public void setDate(int fieldNo, Date value) {
    if (dataType == 11) {
      setValue(fieldNo, dateFormat.format(value));
    } else if (dataType == 13) {
      // A timestamp node keeps only the date and pads the time part with "000000", i.e. midnight.
      setValue(fieldNo, dateFormat.format(value) + "000000");
    }
  }

  public void setDateList(int fieldNo, Date[] value) {
    // Other data types leave the slot untouched.
    if ((dataType == 11) || (dataType == 13)) {
      String[] dates = new String[value.length];

      for (int i = 0; i < value.length; i++) {
        if (dataType == 11) {
          dates[i] = dateFormat.format(value[i]);
        } else if (dataType == 13) {
          dates[i] = dateFormat.format(value[i]) + "000000";
        }
      }

      setValueList(fieldNo, dates);
    }
  }

  public void setDate(Date value) {
    setDate(0, value);
  }

  public void setDateList(Date[] value) {
    setDateList(0, value);
  }

  public Date getTime(int fieldNo) {
    try {
      if (dataType == 12) {
        return timeFormat.parse(getValue(fieldNo));
      } else if (dataType == 13) {
        // substring(8) takes the HHmmss tail of the fourteen-character timestamp text.
        return timeFormat.parse(getValue(fieldNo).substring(8));
      } else {
        return new Date(0);
      }
    } catch (Throwable t) {
      return new Date(0);
    }
  }

  public Date[] getTimeList(int fieldNo) {
    String[] list = getValueList(fieldNo);
    Date[] tims = new Date[list.length];

    for (int i = 0; i < list.length; i++) {
      try {
        if (dataType == 12) {
          tims[i] = timeFormat.parse(list[i]);
        } else if (dataType == 13) {
          tims[i] = timeFormat.parse(list[i].substring(8));
        } else {
          tims[i] = new Date(0);
        }
      } catch (Throwable t) {
        tims[i] = new Date(0);
      }
    }

    return tims;
  }

  public Date getTime() {
    return getTime(0);
  }

  public Date[] getTimeList() {
    return getTimeList(0);
  }

  public void setTime(int fieldNo, Date value) {
    if (dataType == 12) {
      setValue(fieldNo, timeFormat.format(value));
    } else if (dataType == 13) {
      // The date part is the epoch formatted in the default time zone, so the first eight stored
      // characters depend on that zone; the time is appended after them.
      setValue(fieldNo, dateFormat.format(new Date(0)) +
          timeFormat.format(value));
    }
  }

  public void setTimeList(int fieldNo, Date[] value) {
    if ((dataType == 12) || (dataType == 13)) {
      String[] times = new String[value.length];

      for (int i = 0; i < value.length; i++) {
        if (dataType == 12) {
          times[i] = timeFormat.format(value[i]);
        } else if (dataType == 13) {
          times[i] = dateFormat.format(new Date(0)) +
              timeFormat.format(value[i]);
        }
      }

      setValueList(fieldNo, times);
    }
  }

  public void setTime(Date value) {
    setTime(0, value);
  }

  public void setTimeList(Date[] value) {
    setTimeList(0, value);
  }

  /**
   * Parses with the format that matches the node's type, so date and time nodes also yield a Date
   * here. Unlike getDate and getTime, a timestamp node is parsed whole.
   */
  public Date getTimestamp(int fieldNo) {
    try {
      if (dataType == 11) {
        return dateFormat.parse(getValue(fieldNo));
      } else if (dataType == 12) {
        return timeFormat.parse(getValue(fieldNo));
      } else if (dataType == 13) {
        return timestampFormat.parse(getValue(fieldNo));
      } else {
        return new Date(0);
      }
    } catch (Throwable t) {
      return new Date(0);
    }
  }

  public Date[] getTimestampList(int fieldNo) {
    String[] list = getValueList(fieldNo);
    Date[] valueList = new Date[list.length];

    for (int i = 0; i < list.length; i++) {
      try {
        if (dataType == 11) {
          valueList[i] = dateFormat.parse(list[i]);
        } else if (dataType == 12) {
          valueList[i] = timeFormat.parse(list[i]);
        } else if (dataType == 13) {
          valueList[i] = timestampFormat.parse(list[i]);
        } else {
          valueList[i] = new Date(0);
        }
      } catch (Throwable t) {
        valueList[i] = new Date(0);
      }
    }

    return valueList;
  }

  public Date getTimestamp() {
    return getTimestamp(0);
  }

  public Date[] getTimestampList() {
    return getTimestampList(0);
  }

  /**
   * Stores only the part that fits the type: date nodes drop the time, time nodes drop the date,
   * and other types leave the slot unchanged.
   */
  public void setTimestamp(int fieldNo, Date value) {
    if (dataType == 11) {
      setValue(fieldNo, dateFormat.format(value));
    } else if (dataType == 12) {
      setValue(fieldNo, timeFormat.format(value));
    } else if (dataType == 13) {
      setValue(fieldNo, timestampFormat.format(value));
    }
  }

  /**
   * Delegates unchanged to setTimestamp.
   */
  public void setTimpstamp(int fieldNo, Date value) {
    setTimestamp(fieldNo, value);
  }

  /**
   * The guard admits only 11, 12 and 13, so the inner else branch handles 13.
   */
  public void setTimestampList(int fieldNo, Date[] value) {
    if ((dataType == 11) || (dataType == 12) ||
        (dataType == 13)) {
      String[] list = new String[value.length];

      for (int i = 0; i < value.length; i++) {
        if (dataType == 11) {
          list[i] = dateFormat.format(value[i]);
        } else if (dataType == 12) {
          list[i] = timeFormat.format(value[i]);
        } else {
          list[i] = timestampFormat.format(value[i]);
        }
      }

      setValueList(fieldNo, list);
    }
  }

  public void setTimestamp(Date value) {
    setTimestamp(0, value);
  }

  public void setTimpstamp(Date value) {
    setTimestamp(0, value);
  }

  public void setTimestampList(Date[] value) {
    setTimestampList(0, value);
  }

  public String getExpression(int fieldNo) {
    if (dataType == 101) {
      return getValue(fieldNo);
    } else {
      return "";
    }
  }

  /**
   * A non-expression node gets a blank-filled array of the packed length.
   */
  public String[] getExpressionList(int fieldNo) {
    String[] list = getValueList(fieldNo);

    if (dataType == 101) {
      return list;
    } else {
      for (int i = 0; i < list.length; i++) {
        list[i] = "";
      }

      return list;
    }
  }

  public String getExpression() {
    return getExpression(0);
  }

  public String[] getExpressionList() {
    return getExpressionList(0);
  }

  public void setExpression(int fieldNo, String value) {
    if (dataType == 101) {
      setValue(fieldNo, value);
    }
  }

  public void setExpressionList(int fieldNo, String[] value) {
    if (dataType == 101) {
      setValueList(fieldNo, value);
    }
  }

  public void setExpression(String value) {
    setExpression(0, value);
  }

  public void setExpressionList(String[] value) {
    setExpressionList(0, value);
  }

  /**
   * Renders slot fieldNo as SQL literal text: IN and NIN produce a bracketed, comma-separated list
   * from the packed value, and other operators a single literal. Numbers are re-parsed through
   * BigDecimal. Dates, times and timestamps are wrapped in the $STRTODATE$, $STRTOTIME$ or
   * $STRTODATETIME$ tokens around quoted text, strings are quoted, and type 101 text is inserted
   * raw.
   */
  public String getAsDbValue(int fieldNo) {
    if (operator.equals("IN") || operator.equals("NIN")) {
      StringBuffer sb = new StringBuffer();

      sb.append('(');

      // An empty list yields "()".
      String[] dbValues = getValueList(fieldNo);

      for (int i = 0; i < dbValues.length; i++) {
        if (i > 0) {
          sb.append(", ");
        }

        switch (dataType) {
          case 1:
            // Invalid numeric text throws NumberFormatException here, and it propagates out of
            // toSql.
            sb.append(toNumberLiteral(dbValues[i]));

            break;

          case 11:
            sb.append("$STRTODATE$('" + quoteLiteral(dbValues[i]) + "')");

            break;

          case 12:
            sb.append("$STRTOTIME$('" + quoteLiteral(dbValues[i]) + "')");

            break;

          case 13:
            sb.append("$STRTODATETIME$('" + quoteLiteral(dbValues[i]) + "')");

            break;

          case 22:
            sb.append("'" +
                TokenParser.appendDelimiter(dbValues[i], '\'') +
                "'");

            break;

          case 101:
            sb.append(dbValues[i]);

            break;

          // An unknown type appends nothing, but the ", " separators are still written: three
          // elements give "(, , )".
          default:
        }
      }

      sb.append(')');

      return sb.toString();
    } else {
      switch (dataType) {
        case 1:
          // The BigDecimal round trip normalises the text: "+5" becomes "5" and "007" becomes "7".
          return toNumberLiteral(getValue(fieldNo));
        case 11:
          return "$STRTODATE$('" + quoteLiteral(getValue(fieldNo)) + "')";
        case 12:
          return "$STRTOTIME$('" + quoteLiteral(getValue(fieldNo)) + "')";
        case 13:
          return "$STRTODATETIME$('" + quoteLiteral(getValue(fieldNo)) + "')";
        case 22:
          return "'" +
              TokenParser.appendDelimiter(getValue(fieldNo), '\'') +
              "'";
        case 101:
          return getValue(fieldNo);
        default:
          return "";
      }
    }
  }

  private static String toNumberLiteral(String value) {
    return new BigDecimal(value).toString();
  }

  private static String quoteLiteral(String value) {
    return TokenParser.appendDelimiter(value, '\'');
  }

  /**
   * Serialises five fields in order: name, dataType, operator and the two slots. Each is escaped
   * with '|' and followed by "|;", the layout decode reads back.
   */
  @Override
  public String encode() {
    String str = TokenParser.appendDelimiter(name, '|') +
        "|;" +
        TokenParser.appendDelimiter(Integer.toString(dataType),
        '|') +
        "|;" +
        TokenParser.appendDelimiter(operator, '|') +
        "|;";

    for (int i = 0; i < values.length; i++) {
      str = str +
          TokenParser.appendDelimiter(values[i], '|') +
          "|;";
    }

    return str;
  }

  /**
   * Reads up to five "|;"-terminated fields from str in encode's order, stripping the '|' escaping
   * from each. If the input runs out early, the loop stops and the unread fields keep their
   * previous values. A non-integer data-type field throws NumberFormatException, not
   * FormatException.
   */
  @Override
  public void decode(String str) throws FormatException {
    int delimiterLength = "|;".length();

    for (int i = 0; i < (3 + values.length); i++) {
      int terminatorPosition = str.indexOf("|;");

      if (terminatorPosition < 0) {
        break;
      }

      String strTemp = TokenParser.stripOffDelimiter(
          str.substring(0, terminatorPosition),
          '|');

      switch (i) {
        case 0:
          name = strTemp;

          break;
        case 1:
          dataType = Integer.parseInt(strTemp);

          break;
        case 2:
          operator = strTemp;

          break;
        default:
          // Fields 3 and 4 go into value slots 0 and 1.
          values[i - 3] = strTemp;
      }

      // Drops the consumed field and its terminator so the next indexOf finds the following field.
      str = str.substring(terminatorPosition + delimiterLength);
    }
  }

  /**
   * Builds display text rather than SQL. Typed values are read back through the getters and
   * formatted with default-locale DateFormat instances, so unparsable dates show as the epoch.
   * Strings and expressions appear without quotes.
   */
  public String getAsString(int fieldNo) {
    if (operator.equals("IN") || operator.equals("NIN")) {
      StringBuffer sb = new StringBuffer();

      sb.append('(');

      switch (dataType) {
        case 1: {
          BigDecimal[] list = getNumberList(fieldNo);

          for (int i = 0; i < list.length; i++) {
            if (i > 0) {
              sb.append(", ");
            }

            sb.append(list[i].toString());
          }

          break;
        }
        case 11: {
          Date[] list = getDateList(fieldNo);

          for (int i = 0; i < list.length; i++) {
            if (i > 0) {
              sb.append(", ");
            }

            // A new default-locale formatter is obtained per element, so the output depends on the
            // JVM's locale and time zone.
            sb.append(DateFormat.getDateInstance().format(list[i]));
          }

          break;
        }
        case 12: {
          Date[] list = getTimeList(fieldNo);

          for (int i = 0; i < list.length; i++) {
            if (i > 0) {
              sb.append(", ");
            }

            sb.append(DateFormat.getTimeInstance().format(list[i]));
          }

          break;
        }
        case 13: {
          // Code 13 goes through getTimestampList, which parses the whole fourteen-character text.
          Date[] list = getTimestampList(fieldNo);

          for (int i = 0; i < list.length; i++) {
            if (i > 0) {
              sb.append(", ");
            }

            sb.append(DateFormat.getDateTimeInstance().format(list[i]));
          }

          break;
        }
        case 22: {
          String[] list = getStringList(fieldNo);

          for (int i = 0; i < list.length; i++) {
            if (i > 0) {
              sb.append(", ");
            }

            sb.append(list[i]);
          }

          break;
        }
        case 101: {
          String[] list = getExpressionList(fieldNo);

          for (int i = 0; i < list.length; i++) {
            if (i > 0) {
              sb.append(", ");
            }

            sb.append(list[i]);
          }

          break;
        }
        default:
          // do nothing
      }

      sb.append(')');

      return sb.toString();
    } else {
      switch (dataType) {
        case 1:
          return getNumber(fieldNo).toString();
        case 11:
          return DateFormat.getDateInstance().format(getDate(fieldNo));
        case 12:
          return DateFormat.getTimeInstance().format(getTime(fieldNo));
        case 13:
          return DateFormat.getDateTimeInstance().format(getTimestamp(fieldNo));
        case 22:
          // Returned raw, without the quoting getAsDbValue adds.
          return getValue(fieldNo);
        case 101:
          return getValue(fieldNo);
        default:
          return "";
      }
    }
  }

  public String getAsString() {
    return getAsString(0);
  }

  /**
   * Returns an empty string when name or operator is empty, or when keyMap maps the column to null
   * or empty text.
   */
  public String toSql(HashMap<String, String> keyMap) {
    String sqlCond = "";

    // Check names and relation operator.
    if ((name.length() == 0) || (operator.length() == 0)) {
      return "";
    }

    // Convert the values to database literals.
    String colName = name;
    // Both slots are rendered even when the operator reads only one, so invalid numeric text in
    // slot 1 still throws NumberFormatException.
    String[] dbValueList = new String[values.length];

    for (int i = 0; i < values.length; i++) {
      dbValueList[i] = getAsDbValue(i);
    }

    // Do key substitution.
    if (keyMap != null) {
      // Only expression values are passed through replaceToken with keyMap, using the listed
      // operator, bracket and whitespace characters as the TokenParser character set.
      if (dataType == 101) {
        for (int i = 0; i < dbValueList.length; i++) {
          dbValueList[i] = new TokenParser(
              dbValueList[i],
              "+-*/%=!~^|#$@;:'\"()[]<>{}, \t\r\n").replaceToken(keyMap);
        }
      }

      // A mapped column name replaces name; a mapping to null or "" drops the whole condition.
      if (keyMap.containsKey(colName)) {
        String value = keyMap.get(colName);

        if ((value == null) || (value.length() == 0)) {
          return sqlCond; // empty
        } else {
          colName = value;
        }
      }
    }

    // Check scalar subquery and its brackets.
    boolean isAny = false;
    boolean isAll = false;
    int colBegin = -1;
    int colEnd = -1;
    String colList = null;
    boolean hasWhere = false;

    // A name starting with ANY or SOME, ignoring case, marks an existence test, and ALL marks a
    // test that must hold for every row. colBegin starts as the keyword length and later moves to
    // the opening bracket.
    if ((colName.length() > 3) &&
        colName.substring(0, 3).equalsIgnoreCase("ANY")) {
      isAny = true;
      colBegin = 3;
    } else if ((colName.length() > 4) &&
        colName.substring(0, 4).equalsIgnoreCase("SOME")) {
      isAny = true;
      colBegin = 4;
    } else if ((colName.length() > 3) &&
        colName.substring(0, 3).equalsIgnoreCase("ALL")) {
      isAll = true;
      colBegin = 3;
    }

    if (colBegin >= 0) {
      boolean check;

      // Check '(':
      check = false;

      // Only whitespace may sit between the keyword and '('. For a column named "ANYTHING" the
      // scan hits 'T', check stays false and the name is used as a plain column.
      for (int i = colBegin; i < colName.length(); i++) {
        char c = colName.charAt(i);

        if (c == '(') {
          colBegin = i;
          check = true;

          break;
        } else if ((c == ' ') ||
            (c == '\t') ||
            (c == '\n') ||
            (c == '\r')) {
          continue;
        } else {
          break;
        }
      }

      // Check ')':
      if (check) {
        check = false;

        // Scans back from the end, skipping whitespace, for a ')' after the opening bracket;
        // colEnd becomes its index.
        for (int i = colName.length() - 1; i > colBegin; i--) {
          char c = colName.charAt(i);

          if (c == ')') {
            colEnd = i;
            check = true;

            break;
          } else if ((c == ' ') ||
              (c == '\t') ||
              (c == '\n') ||
              (c == '\r')) {
            continue;
          } else {
            break;
          }
        }
      }

      // Check SELECT FROM:
      if (check) {
        check = false;

        int selEnd = -1;
        int fromBegin = -1;

        // Because each match overwrites the previous one, selEnd comes from the last SELECT token
        // and fromBegin from the last FROM token. Any WHERE token sets hasWhere.
        for (TokenParser tp = new TokenParser(colName); tp.find();) {
          String token = tp.get();

          if (token.equalsIgnoreCase("SELECT")) {
            selEnd = tp.getEndIndex();
          } else if (token.equalsIgnoreCase("FROM")) {
            fromBegin = tp.getBeginIndex();
          } else if (token.equalsIgnoreCase("WHERE")) {
            hasWhere = true;
          }
        }

        // The trimmed select list between SELECT and FROM becomes the left side of the comparison.
        if ((selEnd >= 0) && (selEnd < fromBegin)) {
          check = true;
          colList = colName.substring(selEnd, fromBegin);
          colList = colList.trim();
        }
      }

      // Without both brackets and a SELECT before FROM, the name is treated as a plain column.
      if (!check) {
        isAny = false;
        isAll = false;
      }
    }

    // Check relation operator.
    String sql = "";
    String opStr = "";

    // An unknown operator leaves opStr empty and reaches the LIKE branch below, where no case
    // matches, so sql stays empty before any subquery wrapping.
    if (operator.equals("=")) {
      opStr = " = ";
    } else if (operator.equals("!=")) {
      opStr = " <> ";
    } else if (operator.equals("<=")) {
      opStr = " <= ";
    } else if (operator.equals("<")) {
      opStr = " < ";
    } else if (operator.equals(">=")) {
      opStr = " >= ";
    } else if (operator.equals(">")) {
      opStr = " > ";
    } else if (operator.equals("BT")) {
      opStr = " BETWEEN ";
    } else if (operator.equals("INN")) {
      opStr = " IS NOT NULL";
    } else if (operator.equals("ISN")) {
      opStr = " IS NULL";
    } else if (operator.equals("LK")) {
      opStr = " LIKE ";
    } else if (operator.equals("NK")) {
      opStr = " NOT LIKE ";
    } else if (operator.equals("LL")) {
      opStr = " LIKE ";
    } else if (operator.equals("RL")) {
      opStr = " LIKE ";
    } else if (operator.equals("IN")) {
      opStr = " IN ";
    } else if (operator.equals("NIN")) {
      opStr = " NOT IN ";
    }

    // build sql for different operators.
    String sqlColName = ((!isAny) && (!isAll)) ? colName : colList;

    // For a subquery the comparison targets the select list rather than the whole name.
    if (operator.equals("=") ||
        operator.equals("!=") ||
        operator.equals("<=") ||
        operator.equals("<") ||
        operator.equals(">=") ||
        operator.equals(">")) {
      sql = sqlColName + opStr + dbValueList[0];
    } else if (operator.equals("BT")) {
      // Uses both slots: numeric slots "1" and "10" give "col BETWEEN 1 AND 10".
      sql = sqlColName + opStr + dbValueList[0] + " AND " + dbValueList[1];
    } else if (operator.equals("INN") || operator.equals("ISN")) {
      sql = sqlColName + opStr;
    } else if (operator.equals("IN") || operator.equals("NIN")) {
      // Slot 0 was already rendered by getAsDbValue as a bracketed list such as "(1, 2)".
      sql = sqlColName + opStr + dbValueList[0];
    } else {
      // String LIKE variants quote raw values[0] themselves rather than using dbValueList. LK and
      // NK give '%v%', LL gives 'v%' and RL gives '%v'. Other data types produce no LIKE text.
      if (dataType == 22) {
        if (operator.equals("LK")) {
          sql = sqlColName +
              opStr +
              "'%" +
              TokenParser.appendDelimiter(values[0],
              '\'') +
              "%'";
        } else if (operator.equals("NK")) {
          sql = sqlColName +
              opStr +
              "'%" +
              TokenParser.appendDelimiter(values[0],
              '\'') +
              "%'";
        } else if (operator.equals("LL")) {
          sql = sqlColName +
              opStr +
              "'" +
              TokenParser.appendDelimiter(values[0],
              '\'') +
              "%'";
        } else if (operator.equals("RL")) {
          sql = sqlColName +
              opStr +
              "'%" +
              TokenParser.appendDelimiter(values[0],
              '\'') +
              "'";
        }
      } else if (dataType == 101) {
        // Expression values are joined to the '%' wildcards with the literal $+$ token, because
        // the value is an expression rather than quoted text.
        if (operator.equals("LK")) {
          sql = sqlColName +
              opStr +
              "'%' $+$ " +
              dbValueList[0] +
              " $+$ '%'";
        } else if (operator.equals("NK")) {
          sql = sqlColName +
              opStr +
              "'%' $+$ " +
              dbValueList[0] +
              " $+$ '%'";
        } else if (operator.equals("LL")) {
          sql = sqlColName +
              opStr +
              dbValueList[0] +
              " $+$ '%'";
        } else if (operator.equals("RL")) {
          sql = sqlColName +
              opStr +
              "'%' $+$ " +
              dbValueList[0];
        }
      }
    }

    // Build sql condition for scalar subquery operator.
    if (isAny || isAll) {
      // Wraps the comparison into the subquery, keeping its own brackets. Taking colList as x, the
      // name "ANY (SELECT x FROM t)" with "= 5" gives "EXISTS(SELECT x FROM t WHERE x = 5)". ALL
      // produces NOT EXISTS with NOT before the comparison, and an existing WHERE is extended with
      // AND.
      sql = (isAny ? "EXISTS" : "NOT EXISTS") +
          colName.substring(colBegin, colEnd) +
          (hasWhere ? " AND " : " WHERE ") +
          (isAny ? "" : "NOT ") +
          sql +
          colName.substring(colEnd);
    }

    return sql;
  }

  @Override
  public Object clone() {
    // Builds the copy through the constructor, then replaces its default slots with a copy of this
    // array. The clone's slots can then be set without touching this node; the strings themselves
    // are immutable.
    ConditionLeafNode conditionLeafNode = new ConditionLeafNode(name, dataType,
        operator);

    conditionLeafNode.values = (String[]) values.clone();

    return conditionLeafNode;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();

    return sb.toString();
  }
}
