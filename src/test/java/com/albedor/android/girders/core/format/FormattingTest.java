/*
 * Checks DateUtils conversion between its format codes and NumberUtils amount formatting. The date
 * test parses a date, formats it in several codes, parses RSS text back, and checks the null or
 * empty results for bad input and unknown codes. The amount test covers grouping, two-decimal
 * rounding, locales, whole-number formatting and rejected input.
 */
package com.albedor.android.girders.core.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.albedor.android.girders.core.GirdersApp;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.junit.Rule;
import com.albedor.android.girders.core.CurrentApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = GirdersApp.class)
public class FormattingTest {
    @Rule
    public final CurrentApp currentApp = new CurrentApp();

    @Test
    public void datesConvertBetweenFormatCodes() {
        // Parsed once from the ISO 8601 code and reused for every output format below.
        Date date = DateUtils.parseDate("2018-06-29T20:15:00", DateUtils.FORMAT_ISO_8601);
        assertEquals("29.06.2018 - 20:15:00", DateUtils.formatDate(date, DateUtils.FORMAT_DISPLAY_DATE_TIME));
        assertEquals("29.06.2018", DateUtils.formatDateString("2018-06-29", DateUtils.FORMAT_ISO_8601_DATE, DateUtils.FORMAT_DISPLAY_DATE));
        String rss = DateUtils.formatDate(date, DateUtils.FORMAT_RSS_DATE_TIME);
        // Only the first 25 characters, from day name through time of day, are compared.
        assertEquals("Fri, 29 Jun 2018 20:15:00", rss.substring(0, 25));
        // Parsing the RSS text back with Locale.UK yields the same instant.
        assertEquals(date, DateUtils.parseDate(rss, DateUtils.FORMAT_RSS_DATE_TIME, Locale.UK));
        assertEquals("June 29, 2018", DateUtils.formatDate(date, DateUtils.FORMAT_DATE_MONTHNAME_DAY_YEAR));
        // With an unknown code, an explicit locale and a style, the result equals
        // java.text.DateFormat's date instance for that style and locale.
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG, Locale.US).format(date),
                DateUtils.formatDate(date, (byte) 99, Locale.US, DateFormat.LONG));

        // Text that does not fit the pattern gives null, and so does an unknown code in parseDate
        // or two-argument formatDate. formatDateString gives "" instead.
        assertNull(DateUtils.parseDate("29/06/2018", DateUtils.FORMAT_ISO_8601_DATE));
        assertNull(DateUtils.parseDate("2018-06-29", (byte) 99));
        assertNull(DateUtils.formatDate(date, (byte) 99));
        assertEquals("", DateUtils.formatDateString("nonsense", DateUtils.FORMAT_ISO_8601, DateUtils.FORMAT_DISPLAY_DATE));
    }

    @Test
    public void amountsAreRoundedAndGrouped() {
        // Apostrophes group thousands and are accepted in input. Amounts are rounded to two
        // decimals, so ".4712" becomes ".47".
        assertEquals("1'234'567.47", NumberUtils.formatAmount("1'234'567.4712"));
        assertEquals("10.00", NumberUtils.formatAmount("1'0"));
        assertEquals("0.12", NumberUtils.formatAmount(".12"));
        // "1.005" rounds up to "1.01". In "1.2.3" everything from the second dot on is dropped,
        // giving "1.20".
        assertEquals("1.01", NumberUtils.formatAmount("1.005"));
        assertEquals("1.20", NumberUtils.formatAmount("1.2.3"));
        assertEquals("1'234'567.50", NumberUtils.formatAmount(1234567.5));
        // The German locale groups with dots and uses a decimal comma; ".475" rounds up to ",48".
        assertEquals("1.234.567,48", NumberUtils.formatAmount("1234567.475", Locale.GERMANY));
        // With 0 and the US format, the fraction ".4712" is dropped, yet two zero decimals are
        // still shown.
        assertEquals("1,234,567.00", NumberUtils.formatAmount("1'234'567.4712", 0, NumberUtils.getLocaleDecimalFormat(Locale.US)));
        // formatNumber rounds to a whole number, here ".5" up to 568, and still prints ".00".
        // Non-numeric text such as "n/a" is returned unchanged.
        assertEquals("1'234'568.00", NumberUtils.formatNumber("1'234'567.5"));
        assertEquals("n/a", NumberUtils.formatNumber("n/a"));
        // A null amount gives "", while "12a" below throws NumberFormatException.
        assertEquals("", NumberUtils.formatAmount((String) null));
        try {
            NumberUtils.formatAmount("12a");
            fail();
        } catch (NumberFormatException expected) {
        }
    }
}
