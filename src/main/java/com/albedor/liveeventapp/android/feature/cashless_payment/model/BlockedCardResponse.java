/*
 * Read-only response holder that adds saldo, currency, status and status date to the inherited
 * result and message; with no setters, fields stay at Java defaults unless written directly.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.model;

public class BlockedCardResponse extends GeneralResponseModel {
    private double saldo;
    private String currency;
    private String status;
    private String statusDate;

    public String getCurrency() {
        return currency;
    }

    public double getSaldo() {
        return saldo;
    }

    public String getStatusDate() {
        return statusDate;
    }

    public String getStatus() {
        return status;
    }
}
