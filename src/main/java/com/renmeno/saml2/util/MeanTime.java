package com.renmeno.saml2.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MeanTime {
    static SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    static {
        // Dates are written and read in GMT, whatever the host's time zone.
        utc.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    // offset between this clock and the local system clock, in milliseconds
    private long timeSkew = 0;

    public MeanTime() {
    }

    public MeanTime(long time) {
        setTime(time);
    }

    public void setTime(long time) {
        // Only the offset is kept, so time keeps running: setting 1000 when the system reads 400
        // stores 600, and 50 ms later getTime returns 1050.
        timeSkew = time - System.currentTimeMillis();
    }

    public long getTime() {
        return timeSkew + System.currentTimeMillis();
    }

    public Date getDate() {
        return new Date(getTime());
    }

    public String getFormattedDate() {
        return formatDate(getDate());
    }

    // The one shared formatter is used by one thread at a time.
    public static synchronized String formatDate(Date date) {
        return utc.format(date);
    }

    public static synchronized Date parseDate(String dateString) throws ParseException {
        return utc.parse(dateString);
    }
}
