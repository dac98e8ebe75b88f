package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.albedor.android.girders.core.format.DateUtils;
import com.albedor.liveeventapp.android.base.helper.DialogHelper;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.CardIdModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the payment screens.
 *
 * Dates come from the backend as ISO 8601 date-times with time zone designator (TZD), e.g.
 * "2017-08-12T14:35:20+02:00". They are shown with the date and time as written, i.e. in the time
 * zone the backend gives; a missing or unreadable date gives "".
 */
public final class PaymentUtils {

    private PaymentUtils() {
    }

    /**
     * Shows an error dialog with an OK button, unless the activity is gone or finishing, as
     * callbacks may arrive after the user left the screen.
     */
    public static void showErrorDialog(Activity activity, String message) {
        if (activity != null && !activity.isFinishing()) {
            new DialogHelper().showErrorDialog(activity, message);
        }
    }

    /**
     * @return the number printed on the card: the serial number, else the number in the QR code
     * (HTTPS://APAY.CH/?b=number), else the chip id
     */
    public static String getCardNumber(CardIdModel cardIdModel) {
        // A null cardIdModel throws NullPointerException.
        String cardNumber = cardIdModel.getCardSerialNumber();
        // TextUtils.isEmpty treats null and "" alike, so an empty serial number falls through to
        // the QR code.
        if (TextUtils.isEmpty(cardNumber) && !TextUtils.isEmpty(cardIdModel.getCardQrCode())) {
            // getQueryParameter returns null when there is no b parameter, which sends the lookup
            // on to the chip id.
            cardNumber = Uri.parse(cardIdModel.getCardQrCode()).getQueryParameter("b");
        }
        if (TextUtils.isEmpty(cardNumber)) {
            // May itself be null or empty; there is no further fallback.
            cardNumber = cardIdModel.getCardChipId();
        }
        return cardNumber;
    }

    /**
     * @return the date and time for display, e.g. "12.08.2017 - 14:35:20"
     */
    public static String prepareDate(String dateWithTZD) {
        return DateUtils.formatDateString(dateWithTZD, DateUtils.FORMAT_ISO_8601, DateUtils.FORMAT_DISPLAY_DATE_TIME);
    }

    /**
     * @return the day, e.g. "2017-08-12", which sorts in date order
     */
    public static String extractDateFromTZD(String dateWithTZD) {
        return DateUtils.formatDateString(dateWithTZD, DateUtils.FORMAT_ISO_8601, DateUtils.FORMAT_ISO_8601_DATE);
    }

    /**
     * @return the time of day, e.g. "14:35"
     */
    public static String extractTimeFromTZD(String dateWithTZD) {
        Date date = DateUtils.parseDate(dateWithTZD, DateUtils.FORMAT_ISO_8601);
        // HH is 0-23, so "14:35", not "2:35"; Locale.ENGLISH keeps ASCII digits whatever the
        // device locale. An unreadable or null date gives "", not null.
        return date != null ? new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(date) : "";
    }
}
