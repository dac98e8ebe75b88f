/*
 * Serializable record of one card transaction, with date and location as text, a double amount and
 * its currency, all readable only through getters.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.model;

import java.io.Serializable;

public class TransactionModel implements Serializable {
    private String date;
    private String location;
    private double amount;
    private String currency;

    public String getDate() {
        return date;
    }

    public String getLocation() {
        return location;
    }

    public double getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }
}
