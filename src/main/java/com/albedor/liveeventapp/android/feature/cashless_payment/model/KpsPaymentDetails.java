/*
 * Immutable, serializable bundle of eight Kps payment values, all held as strings and set once
 * through the constructor, each with a getter and none with a setter.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.model;

import java.io.Serializable;

public class KpsPaymentDetails implements Serializable {
    private String kpsResultCode;
    private String kpsOrderDescription;
    private String kpsTransactionID;
    /**
     * The amount is kept as text, so any parsing or formatting falls to the code that reads it.
     */
    private String kpsAmount;
    private String kpsResultSequenceNo;
    private String kpsSignature;
    private String kpsResultResponseCode;
    private String kpsCurrency;

    /**
     * Arguments are stored unchecked, so null or empty values pass through. Every parameter is a
     * String, so swapped arguments still compile, and call sites must keep this exact order.
     */
    public KpsPaymentDetails(String kpsResultCode, String kpsOrderDescription, String kpsTransactionID, String kpsAmount, String kpsResultSequenceNo, String kpsSignature, String kpsResultResponseCode, String kpsCurrency) {
        this.kpsResultCode = kpsResultCode;
        this.kpsOrderDescription = kpsOrderDescription;
        this.kpsTransactionID = kpsTransactionID;
        this.kpsAmount = kpsAmount;
        this.kpsResultSequenceNo = kpsResultSequenceNo;
        this.kpsSignature = kpsSignature;
        this.kpsResultResponseCode = kpsResultResponseCode;
        this.kpsCurrency = kpsCurrency;
    }

    public String getKpsResultCode() {
        return kpsResultCode;
    }

    public String getKpsOrderDescription() {
        return kpsOrderDescription;
    }

    public String getKpsTransactionID() {
        return kpsTransactionID;
    }

    public String getKpsAmount() {
        return kpsAmount;
    }

    public String getKpsResultSequenceNo() {
        return kpsResultSequenceNo;
    }

    public String getKpsSignature() {
        return kpsSignature;
    }

    public String getKpsResultResponseCode() {
        return kpsResultResponseCode;
    }

    public String getKpsCurrency() {
        return kpsCurrency;
    }
}
