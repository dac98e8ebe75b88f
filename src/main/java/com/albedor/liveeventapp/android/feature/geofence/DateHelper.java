/*
 * Parses minute-precision timestamps in yyyyMMddHHmm form, in the device's default time zone, and
 * compares them with the current clock.
 */
package com.albedor.liveeventapp.android.feature.geofence;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class for operations with dates.
 */
public class DateHelper {

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");

    public boolean isTimeInThePast(String date) {
        Date parsedDate = parseStringDate(date);
        Date currentDate = new Date();
        return parsedDate.before(currentDate);
    }

    public long getMillisecondUntil(String date) {
        Date parsedDate = parseStringDate(date);
        Date currentDate = new Date();

        // Negative once the time has passed; a time 90 minutes ahead gives 5,400,000.
        return parsedDate.getTime() - currentDate.getTime();
    }

    private Date parseStringDate(String date) {
        try {
            return dateFormat.parse(date);
        } catch (ParseException e) {
            // Unparseable text surfaces as an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
