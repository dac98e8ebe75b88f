/*
 * Converts between date strings and java.util.Date using a fixed set of patterns, each picked by a
 * byte code constant. Every public parse or format call first resolves the code through
 * getDateFormat, which returns the calling thread's own cached SimpleDateFormat, or null for an
 * unknown code. The overloads that take a locale only borrow that formatter's pattern and build a
 * new SimpleDateFormat for the requested locale. Failures are not thrown: parsing logs and yields
 * null, and formatting with an unknown code yields null.
 */
package com.albedor.android.girders.core.format;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtils {
    private DateUtils() {
    }
    
    private static final String LOG_TAG = "DateUtils";
    
    /**
     * SimpleDateFormat keeps mutable state while it parses and formats, so each formatter is held
     * per thread and created lazily on that thread's first get(); one instance shared across
     * threads could mix results. Locale.ENGLISH fixes month and weekday names whatever the device
     * locale is.
     */
    private static final ThreadLocal<SimpleDateFormat> ISO_8601_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        }
    };
    
    private static final ThreadLocal<SimpleDateFormat> ISO_8601_DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        }
    };

    private static final ThreadLocal<SimpleDateFormat> DISPLAY_FORMAT_DATE_TIME = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss", Locale.ENGLISH);
        }
    };

    private static final ThreadLocal<SimpleDateFormat> DISPLAY_FORMAT_DATE = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
        }
    };
    
    private static final ThreadLocal<SimpleDateFormat> DISPLAY_FORMAT_DATE_TIME_WITH_COMMA_SEPARATION = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss", Locale.ENGLISH);
        }
    };

    /**
     * EEE and MMM match English abbreviated weekday and month names, and zzz matches a time zone
     * name.
     */
    private static final ThreadLocal<SimpleDateFormat> LONG_RSS_TIME_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        }
    };

    /**
     * Z reads and writes an RFC 822 offset such as +0100 placed directly after the day.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_WITH_TIMEZONE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-ddZ", Locale.ENGLISH);
        }
    };

    private static final ThreadLocal<SimpleDateFormat> DATE_TIME_TIMEZONE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
        }
    };
    
    private static final ThreadLocal<SimpleDateFormat> DATE_MONTHNAME_DAY_YEAR_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("MMMM dd',' yyyy", Locale.ENGLISH);
        }
    };

    public static final TimeZone TIMEZONE_CET = TimeZone.getTimeZone("CET");

    /**
     * getDateFormat maps each of these codes to one formatter above; any other byte value finds
     * none.
     */
    public static final byte FORMAT_ISO_8601 = 10;
    public static final byte FORMAT_ISO_8601_DATE = 11;
    public static final byte FORMAT_DISPLAY_DATE_TIME = 40;
    public static final byte FORMAT_DISPLAY_DATE = 41;
    public static final byte FORMAT_DISPLAY_DATE_TIME_WITH_COMMA_SEPARATION = 42;
    public static final byte FORMAT_RSS_DATE_TIME = 43;
    public static final byte FORMAT_DATE_WITH_TIMEZONE = 44;
    public static final byte FORMAT_DATE_TIME_TIMEZONE = 45;
    public static final byte FORMAT_DATE_MONTHNAME_DAY_YEAR = 46;

    /**
     * Returns null instead of throwing. An unparsable string, a null string and an unknown code
     * all end in the catch, because a null formatter throws as soon as parse is called on it.
     * DateFormat.parse(String) may stop after a matching prefix, so text after the pattern is
     * ignored; for example, FORMAT_ISO_8601_DATE also accepts a full ISO timestamp.
     */
    public static Date parseDate(String dateString, byte dateFormat) {
        SimpleDateFormat simpleDateFormat = getDateFormat(dateFormat);
        Date date = null;
        try {
            date = simpleDateFormat.parse(dateString);
        } catch (Exception e) {
            // The null check tells the two causes apart, and names the pattern when a formatter
            // was found.
            Log.e(LOG_TAG, "Error parsing date '" + dateString + "', "
                    + (simpleDateFormat != null ? "probably not in format " + simpleDateFormat.toPattern() : "format with index '" + dateFormat + "' not found."));
        }
        return date;
    }

    public static Date parseDate(String dateString, byte dateFormat, Locale locale) {
        SimpleDateFormat simpleDateFormat = getDateFormat(dateFormat);
        Date date = null;
        if (simpleDateFormat == null) {
            Log.e(LOG_TAG, "format with index '" + dateFormat + "' not found.");
        } else {
            // Only the pattern of the per-thread formatter is reused. A new instance on each call
            // picks up locale-specific names and leaves the cached English formatter unchanged.
            SimpleDateFormat localisedDateFormat = new SimpleDateFormat(simpleDateFormat.toPattern(), locale);
            try {
                date = localisedDateFormat.parse(dateString);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error parsing date '" + dateString + "', " + "probably not in format " + simpleDateFormat.toPattern());
            }
        }
        return date;
    }

    /**
     * An unknown code returns null without touching the date.
     */
    public static String formatDate(Date date, byte dateFormat) {
        SimpleDateFormat simpleDateFormat = getDateFormat(dateFormat);
        String dateString = null;
        if (simpleDateFormat != null) {
            dateString = simpleDateFormat.format(date);
        }
        return dateString;
    }

    /**
     * defaultDateFormat is a DateFormat style constant such as DateFormat.SHORT, and it is
     * consulted only when dateFormat matches no code.
     */
    public static String formatDate(Date date, byte dateFormat, Locale locale, int defaultDateFormat) {
        DateFormat localisedDateFormat;

        // first lookup formatter in this class
        SimpleDateFormat simpleDateFormat = getDateFormat(dateFormat);

        // if no formatter is found, get default formatter
        if (simpleDateFormat != null) {
            localisedDateFormat = new SimpleDateFormat(simpleDateFormat.toPattern(), locale);
        } else {
            // With an unknown code the output follows the locale's own date style and has no time
            // part.
            localisedDateFormat = SimpleDateFormat.getDateInstance(defaultDateFormat, locale);
        }

        // if a formatter was found, format date
        String dateString = null;
        if (localisedDateFormat != null) {
            dateString = localisedDateFormat.format(date);
        }
        return dateString;
    }

    /**
     * Get a formatter for the given date format. All formatters must have been defined in this class.
     * 
     * @param format the desired date format
     * @return a formatter for the given date format or <code>null</code>
     */
    private static SimpleDateFormat getDateFormat(byte format) {
        SimpleDateFormat simpleDateFormat = null;
        // Codes outside the nine constants fall through to default and leave the result null.
        switch (format) {
        case FORMAT_ISO_8601:
            simpleDateFormat = ISO_8601_FORMAT.get();
            break;

        case FORMAT_ISO_8601_DATE:
            simpleDateFormat = ISO_8601_DATE_FORMAT.get();
            break;

        case FORMAT_DISPLAY_DATE_TIME:
            simpleDateFormat = DISPLAY_FORMAT_DATE_TIME.get();
            break;

        case FORMAT_DISPLAY_DATE:
            simpleDateFormat = DISPLAY_FORMAT_DATE.get();
            break;

        case FORMAT_DISPLAY_DATE_TIME_WITH_COMMA_SEPARATION:
            simpleDateFormat = DISPLAY_FORMAT_DATE_TIME_WITH_COMMA_SEPARATION.get();
            break;

        case FORMAT_RSS_DATE_TIME:
            simpleDateFormat = LONG_RSS_TIME_FORMAT.get();
            break;

        case FORMAT_DATE_WITH_TIMEZONE:
            simpleDateFormat = DATE_WITH_TIMEZONE_FORMAT.get();
            break;

        case FORMAT_DATE_TIME_TIMEZONE:
            simpleDateFormat = DATE_TIME_TIMEZONE_FORMAT.get();
            break;

        case FORMAT_DATE_MONTHNAME_DAY_YEAR:
            simpleDateFormat = DATE_MONTHNAME_DAY_YEAR_FORMAT.get();
            break;
        
        default:
            break;
        }
        return simpleDateFormat;
    }

    /**
     * For example, with FORMAT_ISO_8601 as source and FORMAT_DISPLAY_DATE_TIME as target, a
     * yyyy-MM-dd'T'HH:mm:ss string is rewritten as dd.MM.yyyy - HH:mm:ss. The result is "" when
     * parsing fails, but null when desiredFormat is unknown.
     */
    public static String formatDateString(String dateString, byte sourceFormat, byte desiredFormat) {
        Date date = parseDate(dateString, sourceFormat);
        String desiredDateString = "";
        if (date != null) {
            desiredDateString = formatDate(date, desiredFormat);
        }
        return desiredDateString;
    }
}
