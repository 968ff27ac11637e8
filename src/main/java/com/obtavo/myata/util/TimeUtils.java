/*
 * Millisecond lengths of common time spans, with a month fixed at 30 days and a year at 365.
 */
package com.obtavo.myata.util;

public class TimeUtils {
    final static public long ms_in_minute = 60 * 1000,
            ms_in_hour = 60 * ms_in_minute,
            ms_in_day = 24 * ms_in_hour,
            ms_in_week = 7 * ms_in_day,
            ms_in_month = 30 * ms_in_day,
            ms_in_year = 365 * ms_in_day;
}
