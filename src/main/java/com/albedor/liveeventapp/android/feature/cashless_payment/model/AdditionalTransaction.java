package com.albedor.liveeventapp.android.feature.cashless_payment.model;

import java.io.Serializable;

/**
 * A further booking returned with a top-up: amount, currency and description.
 */
public class AdditionalTransaction implements Serializable {
    /**
     * The amount is a boxed Double, so getAmount can return null; check before unboxing.
     */
    private Double amount;
    private String currency;
    private String description;

    public Double getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }
}
