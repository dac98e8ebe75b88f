/*
 * Serializable holder of a payment type and an auth token, readable only through getters, with no
 * setters or constructor arguments.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.model;

import java.io.Serializable;

public class PaymentDetailsModel implements Serializable {
    private String paymentType;
    private String authToken;

    public String getAuthToken() {
        return authToken;
    }

    public String getPaymentType() {
        return paymentType;
    }
}
