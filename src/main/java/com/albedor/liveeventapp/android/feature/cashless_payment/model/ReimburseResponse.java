/*
 * Response holder adding a double amount and its currency string to the inherited result and
 * message.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.model;

public class ReimburseResponse extends GeneralResponseModel {
    private double amount;
    private String currency;

    public String getCurrency() {
        return currency;
    }

    public double getAmount() {
        return amount;
    }
}
