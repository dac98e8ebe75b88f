package com.albedor.android.girders.core.format;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Amount formatting with '.' or locale decimal separators and rounding to a fixed number of
 * fraction digits.
 */
public final class NumberUtils {
    private NumberUtils() {
    }

    /**
     * Shared DecimalFormat instances are not thread-safe, which is why every method that uses this
     * one is synchronized.
     */
    private static final DecimalFormat AMOUNT_FORMAT_DOT_DECIMAL_SEPARATOR;

    static {
        DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols();
        decimalSymbols.setDecimalSeparator('.');
        decimalSymbols.setGroupingSeparator('\'');
        // Formats 1234567.5 as 1'234'567.50: at least one integer digit and always two fraction
        // digits.
        AMOUNT_FORMAT_DOT_DECIMAL_SEPARATOR = new DecimalFormat("###,##0.00", decimalSymbols);

        DecimalFormatSymbols commaSymbols = new DecimalFormatSymbols();
        commaSymbols.setDecimalSeparator(',');
        commaSymbols.setGroupingSeparator('\'');
    }

    /**
     * Each locale's format is built once and cached for all later calls; reads and writes stay
     * under the class lock.
     */
    private static Map<Locale, DecimalFormat> localeDecimalFormatCache = new HashMap<Locale, DecimalFormat>();

    /**
     * The returned instance is shared with every caller for that locale, so callers must not
     * change it.
     */
    public static synchronized DecimalFormat getLocaleDecimalFormat(Locale locale) {
        DecimalFormat decimalFormat = localeDecimalFormatCache.get(locale);
        if (decimalFormat == null) {
            decimalFormat = new DecimalFormat("###,##0.00", new DecimalFormatSymbols(locale));
            localeDecimalFormatCache.put(locale, decimalFormat);

        }
        return decimalFormat;
    }

    public static synchronized String formatAmount(double amount) {
        return AMOUNT_FORMAT_DOT_DECIMAL_SEPARATOR.format(amount);
    }

    /**
     * Format the supplied string if it represents a amount. A <i>amount</i> in this context may only contain digits ('0' - '9'), a
     * dot ('.') and apostrophes ('). The amount is even adjusted in the way that it is rounded according to the default cash round
     * algorithm (HALF_UP) and the fraction always has exactly two digits.<br/>
     * Examples:<br/>
     * 1'0 becomes 10.00<br/>
     * 1'234'567.4712 becomes 1'234'567.47<br/>
     * 0.12 becomes 0.12<br/>
     * .12 becomes 0.12<br/>
     * The returned amount is formatted with a dot as decimal separator and an apostrophe as grouping separator.
     * 
     * @param amountString the amount to format
     * @return the string of this amounts to display or an empty string if the supplied string is <code>null</code> or empty
     * @throws NumberFormatException if the amounts string does not represent a real number
     */
    public static synchronized String formatAmount(String amountString) throws NumberFormatException {
        String formattedAmount;
        if ((amountString == null) || "".equals(amountString)) {
            formattedAmount = "";
        } else {
            // Rounding happens on the BigDecimal first, so 1.005 becomes 1.01, which converting
            // straight to double and formatting may not give.
            BigDecimal amount = new BigDecimal(prepareAmountString(amountString)).setScale(2, BigDecimal.ROUND_HALF_UP);
            // Going through doubleValue can lose digits on amounts past about 15 significant
            // digits.
            formattedAmount = AMOUNT_FORMAT_DOT_DECIMAL_SEPARATOR.format(amount.doubleValue());
        }
        return formattedAmount;
    }

    /**
     * Format the supplied string if it represents a amount, using the supplied format. A <i>amount</i> in this context may only contains
     * digits ('0' - '9'), a dot ('.') and apostrophes ('). The amount is even adjusted in the way that it is rounded according to the
     * default cash round algorithm (HALF_UP) and the fraction always has exact two digits.<br/>
     * Examples:<br/>
     * 1'0 becomes 10.00<br/>
     * 1'234'567.4712 becomes 1234567.47<br/>
     * 1'234'567.472 becomes 1234567.47<br/>
     * 1'234'567.475 becomes 1234567.48<br/>
     * 0.12 becomes 0,12<br/>
     * .12 becomes 0,12<br/>
     * 
     * @param amountString the amount to format
     * @param decimalFormat the format to use for formatting
     * @return the string of this amounts to display or an empty string if the supplied string is <code>null</code> or empty
     * @throws NumberFormatException if the amounts string does not represent a real number
     */
    public static synchronized String formatAmount(String amountString, DecimalFormat decimalFormat) throws NumberFormatException {
        return formatAmount(amountString, 2, decimalFormat);
    }

    /**
     * Format the supplied string if it represents a amount, using the supplied format and the fraction digits. A <i>amount</i> in this
     * context may only contains digits ('0' - '9'), a dot ('.') and apostrophes ('). The amount is even adjusted in the way that it
     * is rounded according to the default cash round algorithm (HALF_UP) and the fraction always has exact the given number of fraction
     * digits.<br/>
     * Examples:<br/>
     * 
     * <table>
     * <tr>
     * <td rowspan="5" valign="top">fraction: 2</td>
     * <td>1'0 &nbsp;&nbsp;becomes &nbsp;&nbsp;10.00</td>
     * </tr>
     * <tr>
     * <td>1'234'567.4712 &nbsp;&nbsp;becomes &nbsp;&nbsp;1234567.47</td>
     * </tr>
     * <tr>
     * <td>1'234'567.472 &nbsp;&nbsp;becomes &nbsp;&nbsp;1234567.47</td>
     * </tr>
     * <tr>
     * <td>1'234'567.475 &nbsp;&nbsp;becomes &nbsp;&nbsp;1234567.48</td>
     * </tr>
     * <tr>
     * <td>0.12 &nbsp;&nbsp;becomes &nbsp;&nbsp;0,12</td>
     * </tr>
     * 
     * <tr>
     * <td rowspan="4" valign="top">fraction: 0</td>
     * <td>1'234'567.4712 &nbsp;&nbsp;becomes &nbsp;&nbsp;1234567</td>
     * </tr>
     * <tr>
     * <td>1'234'567.472 &nbsp;&nbsp;becomes &nbsp;&nbsp;1234567</td>
     * </tr>
     * <tr>
     * <td>1'234'567.475 &nbsp;&nbsp;becomes &nbsp;&nbsp;1234567</td>
     * </tr>
     * <tr>
     * <td>1'234'567.75 &nbsp;&nbsp;becomes &nbsp;&nbsp;1234568</td>
     * </tr>
     * </table>
     * 
     * @param amountString the amount to format
     * @param scale the number fraction digits to use for formatting
     * @param decimalFormat the format to use for formatting
     * @return the string of this amounts to display or an empty string if the supplied string is <code>null</code> or empty
     * @throws NumberFormatException if the amounts string does not represent a real number
     */
    public static synchronized String formatAmount(String amountString, int scale, DecimalFormat decimalFormat) throws NumberFormatException {
        String formattedAmount;
        
        // The empty check comes before the null check on decimalFormat, so null or "" returns ""
        // even with a null format.
        if ((amountString == null) || "".equals(amountString)) {
            formattedAmount = "";
        } else if (decimalFormat == null) {
            throw new NullPointerException("The supplied decimal format must not be NULL");
        } else {
            // A negative scale rounds to tens, hundreds and so on, for example scale -2 turns
            // 1'234 into 1200 before formatting.
            BigDecimal amount = new BigDecimal(prepareAmountString(amountString)).setScale(scale, BigDecimal.ROUND_HALF_UP);

            // The format's own fraction-digit settings decide how many digits are shown, so scale
            // only rounds the value and does not set the display width.
            formattedAmount = decimalFormat.format(amount.doubleValue());
        }

        return formattedAmount;
    }
    
    /**
     * Always two fraction digits, using the cached format for the locale.
     */
    public static synchronized String formatAmount(String amountString, Locale locale) {
        DecimalFormat decimalFormat = getLocaleDecimalFormat(locale);
        return formatAmount(amountString, decimalFormat);
    }

    /**
     * Rounds to a whole number, yet shows it with two zero fractions, for example "1'234.5"
     * becomes "1'235.00". Any failure, including a null input, returns the input unchanged.
     */
    public static synchronized String formatNumber(String number) {
        String formattedAmount;
        try {
            String numberString = number.replace("'", "");
            BigDecimal amount = new BigDecimal(numberString).setScale(0, BigDecimal.ROUND_HALF_UP);
            formattedAmount = AMOUNT_FORMAT_DOT_DECIMAL_SEPARATOR.format(amount.doubleValue());
        } catch (Exception e) {
            formattedAmount = number;
        }
        return formattedAmount;
    }

    /**
     * This method prepares an (raw) amount string to be ready for cash rounding and formatting. This happens by removing apostrophes
     * and cutting off the second dot and the following characters.
     * 
     * @param rawAmountString the not yet prepared amount string
     * @return the prepared amount string
     */
    private static String prepareAmountString(String rawAmountString) {
        // Strips grouping apostrophes, then keeps only text before any second dot, so "1.2.3"
        // becomes "1.2" and ".5" becomes "0.5".
        String amountString = rawAmountString.replace("'", "");
        int firstDotPos = amountString.indexOf('.');
        if (firstDotPos >= 0) {
            // automatically reduce multiple dots
            int secondDotPos = amountString.indexOf('.', firstDotPos + 1);
            // secondDotPos is always after firstDotPos, so comparing it with 0 here is the same as
            // testing for -1.
            if (secondDotPos > 0) {
                amountString = amountString.substring(0, secondDotPos);
            }
            if (firstDotPos == 0) {
                amountString = "0" + amountString;
            }
        }
        return amountString;
    }

}
