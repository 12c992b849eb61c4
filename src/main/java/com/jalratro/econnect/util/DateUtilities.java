package com.jalratro.econnect.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtilities {
    /**
     * based on parameters(a year month day hour minute second format string 'yMdhms'),
     * and current time, determine the next time.
     * 
     * @param next
     * @return
     */
    public static Date getNextTime(String next, Date current) {
    	// The pattern must be exactly 14 characters, yyyyMMddHHmmss; any other length or a null
    	// current time gives null.
    	if(next == null || next.length() != 14 || 
    			current == null) return null;    	
        Integer[] nextValues = new Integer[6];
        int[] fieldLen = {4, 2, 2, 2, 2, 2};
        int start = 0;
        for (int i = 0; i < 6; i++) {
        	try {
        		// A field that is not a number stays null and is treated as a wildcard, for
        		// example "****1231000000" for every New Year's Eve at midnight.
        		nextValues[i] = Integer.valueOf(next.substring(start, start+fieldLen[i]));
        		if (i == 1) {
        			// Calendar months are zero-based, so "03" becomes 2.
        			nextValues[i] = nextValues[i]-1;
        		}
        	} catch(Throwable t) {}
        	start += fieldLen[i];
        }
        int[] calendarField = {Calendar.YEAR, Calendar.MONTH,
        		Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY,
        		Calendar.MINUTE, Calendar.SECOND};
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(current);
        Integer[] currentValues = new Integer[6];
        for (int i = 0; i < 6; i++) {
        	currentValues[i] = calendar.get(calendarField[i]);
        }
        // Clearing drops milliseconds, so the result lands on a whole second.
        calendar.clear();
        boolean set = false;
        // Once a fixed field exceeds the current one, later wildcard fields reset to their minimum
        // (day 1, others 0); before that, wildcards keep the current value.
        for (int i = 0; i < 6; i++) {
        	if (nextValues[i] == null) {
        		if (set) {
        			calendar.set(calendarField[i], ((i == 2) ? 1:0));
        		} else {
        			calendar.set(calendarField[i], currentValues[i]);
        		}
        	} else {
        		if (!set) {
        			set = nextValues[i].compareTo(currentValues[i]) > 0;        			
        		}
        		calendar.set(calendarField[i], nextValues[i]);
        	}
        }
        Date ret = calendar.getTime();
        // Only a time strictly after current whose fixed fields kept their values (the 31st of a
        // month that has one) is accepted; otherwise the search below bumps wildcard fields.
        if (ret.compareTo(current) > 0 && keepsFixed(calendar, nextValues, calendarField)) return ret;
        else {
        	ret = null;
        	// Tries the smallest wildcard field first: adds n units to it, sets the wildcard
        	// fields below it to their minimum and the fixed fields to their values, and
        	// re-applies fixed fields above it to undo any carry. Each try starts from the same
        	// time. A candidate whose fixed fields did not keep their values is skipped for the
        	// next n, up to 8 (a 29 February may be 8 years off). Result stays null when no
        	// wildcard exists.
        	long base = calendar.getTimeInMillis();
        	for (int j = 5; j >= 0 && ret == null; j--) {
        		if (nextValues[j] == null) {
        			for (int n = 0; n <= 8; n++) {
        				calendar.setTimeInMillis(base);
        				calendar.add(calendarField[j], n);
        				for (int k = 0; k < 6; k++) {
        					if (nextValues[k] != null) {
        						calendar.set(calendarField[k], nextValues[k]);
        					} else if (k > j) {
        						calendar.set(calendarField[k], ((k == 2) ? 1:0));
        					}
        				}
        				if (!keepsFixed(calendar, nextValues, calendarField)) continue;
        				if (calendar.getTime().compareTo(current) > 0) ret = calendar.getTime();
        				if (n > 0 || ret != null) break;
        			}
        		}
        	}
        }        
        return ret;
    }

    private static boolean keepsFixed(Calendar calendar, Integer[] values, int[] fields) {
    	for (int i = 0; i < 6; i++) {
    		if (values[i] != null && calendar.get(fields[i]) != values[i]) return false;
    	}
    	return true;
    }
    
    /**
     * returns millisecond (positive integer) from a parameter. if parameter 
     * is invalid, return value <= 0.
     * 
     * @param parameter
     * @return
     */
    public static long getTimeInMillisecond(String parameter) {
    	long retVal = 0;
    	try {
	    	if (parameter != null) {
				if (parameter.endsWith("H")) {
					// Suffix H, N or S gives hours, minutes or seconds; "2N" gives 120000. An
					// unknown suffix or bad number gives 0.
					retVal = Integer.parseInt(parameter.substring(0, parameter.length()-1)) *60L*60*1000;
				} else if (parameter.endsWith("N")) {
					retVal = Integer.parseInt(parameter.substring(0, parameter.length()-1)) *60L*1000;
				} else if (parameter.endsWith("S")) {
					retVal = Integer.parseInt(parameter.substring(0, parameter.length()-1)) *1000L;
				} 
	    	}
    	} catch(Throwable t) {}
    	return retVal;
    }

    /**
     * 
     * @param d : first date
     * @param skip : amount convertible to int, followed by unit D,M,Y,H,N,S
     * @param after : GT(after), LT(before)
     * @return
     */
    public static Date skip(Date d, String skip, boolean after) {
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(d);
    	int dif = 0;
    	try {
    		// A bad amount leaves dif at 0 and returns the same instant. A null skip throws here
    		// too, caught, then dif is 0.
    		dif = Integer.parseInt(skip.substring(0, skip.length()-1));
    	}catch(Throwable t) {}
    	if(!after) dif = -dif;
    	if(dif != 0) {
	    	int unit = skip.charAt(skip.length()-1);
	    	switch(unit) {
		    	case 'Y':
		    		cal.add(Calendar.YEAR, dif);
		    		break;
		    	case 'M':
		    		cal.add(Calendar.MONTH, dif);
		    		break;
		    	case 'D':
		    		// DAY_OF_YEAR adds days and rolls into the next year as needed.
		    		cal.add(Calendar.DAY_OF_YEAR, dif);
		    		break;
		    	case 'H':
		    		cal.add(Calendar.HOUR_OF_DAY, dif);
		    		break;
		    	case 'N':
		    		cal.add(Calendar.MINUTE, dif);
		    		break;
		    	case 'S':
		    		cal.add(Calendar.SECOND, dif);
		    		break;
	    	}
    	}
    	return new Date(cal.getTimeInMillis());
    }

    /**
     * cut off time section, return date section only.
     * 
     * @param d
     * @return
     */
    public static Date getDateSection(Date d) {
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(d);
    	int year = cal.get(Calendar.YEAR);
    	int month = cal.get(Calendar.MONTH);
    	int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
    	// Clearing zeroes the time fields and milliseconds, leaving local midnight.
    	cal.clear();
    	cal.set(year, month, dayOfMonth);
    	return new Date(cal.getTimeInMillis());
    }
    
    /**
     * cut off date section, return time section only.
     * 
     * @param d
     * @return
     */
    public static Date getTimeSection(Date d) {
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(d);
    	int hour = cal.get(Calendar.HOUR_OF_DAY);
    	int minute = cal.get(Calendar.MINUTE);
    	int second = cal.get(Calendar.SECOND);
    	// After clear, the date is the epoch day in the default time zone.
    	cal.clear();
    	cal.set(Calendar.HOUR_OF_DAY, hour);
    	cal.set(Calendar.MINUTE, minute);
    	cal.set(Calendar.SECOND, second);
    	return new Date(cal.getTimeInMillis());
    }
}
