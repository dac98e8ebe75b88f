/*
 * Response holder for one card: its CardIdModel identity, saldo, pending amount, currency, status,
 * status date, name and limit, together with the inherited result fields.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.model;

import java.io.Serializable;

public class RegisteredCardModel extends GeneralResponseModel implements Serializable {
    private CardIdModel id;
    private double saldo;
    private double pendingAmount;
    private String currency;
    private String cardStatus;
    private String statusDate;
    private String cardName;
    /**
     * The limit is an int while saldo and pendingAmount are doubles, so a limit cannot hold a
     * fractional part.
     */
    private int limit;

    public CardIdModel getId() {
        return id;
    }

    public String getCurrency() {
        return currency;
    }

    public String getStatusDate() {
        return statusDate;
    }

    public double getSaldo() {
        return saldo;
    }

    public String getCardStatus() {
        return cardStatus;
    }

    public String getCardName() {
        return cardName;
    }

    public int getLimit() {
        return limit;
    }

    public double getPendingAmount() {
        return pendingAmount;
    }

    /**
     * Constant naming the activated card status; a cardStatus compared to it with equals must
     * match exactly, including case.
     */
    public static final String CARD_STATUS_ACTIVATED = "ACTIVATED";
}
