/*
 * Formats dates as digit strings whose pattern depends on the requested type: yyyyMMdd for
 * java.sql.Date, HHmmss for java.sql.Time and yyyyMMddHHmmss for anything else. unmarshal parses
 * with the same pattern and wraps the result in the requested SQL type, or returns a plain
 * java.util.Date for other types. Parse errors become FormatException.
 */
package com.jalratro.econnect.util.assembler;

import com.jalratro.econnect.dataformat.FormatException;
import com.jalratro.econnect.util.UniversalObjectAssembler;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DateAssembler implements UniversalObjectAssembler {

    public synchronized byte[] marshal(Class<?> type, Object obj) {
        // Types are compared by identity, so only these exact classes pick the short patterns. A
        // java.sql.Date becomes eight digits, a Time six, and a Timestamp or java.util.Date
        // fourteen.
        if (type == java.sql.Date.class) {
            return dateFormat.format((java.util.Date)obj).getBytes();
        }
        else if (type == java.sql.Time.class) {
            return timeFormat.format((java.util.Date)obj).getBytes();
        }
        else {
            return timestampFormat.format((java.util.Date)obj).getBytes();
        }
    }

    public synchronized Object unmarshal(Class<?> type, byte[] data) {
        String s = new String(data);
        try {
            if (type == java.sql.Date.class) {
                return new java.sql.Date(dateFormat.parse(s).getTime());
            }
            else if (type == java.sql.Time.class) {
                // The HHmmss pattern carries no date fields, so the parsed Time holds only the
                // time of day on the epoch day in the default time zone.
                return new java.sql.Time(timeFormat.parse(s).getTime());
            }
            else if (type == java.sql.Timestamp.class) {
                return new java.sql.Timestamp(timestampFormat.parse(s)
                        .getTime());
            }
            else {
                return timestampFormat.parse(s);
            }
        }
        catch (ParseException e) {
            // Only ParseException is translated; other failures propagate unchanged.
            throw new FormatException(e.getMessage());
        }
    }

    /**
     * SimpleDateFormat is not thread-safe, so each assembler has its own formatters and uses them
     * under its lock; milliseconds are always dropped.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    private SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");

    private SimpleDateFormat timestampFormat = new SimpleDateFormat(
            "yyyyMMddHHmmss");

}
