/*
 * Serializable card identifier. The constructor presets the issuer id and type, and setters then
 * fill in the serial number, chip id and QR code. Of the preset values, only the card type can be
 * changed later.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.model;

import com.albedor.liveeventapp.android.feature.cashless_payment.PaymentManager;

import java.io.Serializable;

public class CardIdModel implements Serializable {
    private String cardIssuerId;
    private String cardSerialNumber;
    private String cardChipId;
    private String cardQrCode;
    private String cardType;
    /**
     * No setter or constructor assigns this flag, so it reads false unless the field is written
     * directly.
     */
    private boolean registered;

    public static final String CARD_TYPE_AVANCE_PAY = "AVANCE_PAY";

    /**
     * Every new instance starts with the issuer id from PaymentManager.CARD_ISSUER_ID and the
     * AVANCE_PAY type. No setter exists for the issuer id, so this class offers no way to replace
     * it.
     */
    public CardIdModel() {
        this.cardIssuerId = PaymentManager.CARD_ISSUER_ID;
        this.cardType = CARD_TYPE_AVANCE_PAY;
    }

    public void setCardSerialNumber(String cardSerialNumber) {
        this.cardSerialNumber = cardSerialNumber;
    }

    public void setCardChipId(String cardChipId) {
        this.cardChipId = cardChipId;
    }

    public void setCardQrCode(String cardQrCode) {
        this.cardQrCode = cardQrCode;
    }

    public String getCardIssuerId() {
        return cardIssuerId;
    }

    public String getCardSerialNumber() {
        return cardSerialNumber;
    }

    public String getCardChipId() {
        return cardChipId;
    }

    public String getCardQrCode() {
        return cardQrCode;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public boolean isRegistered() {
        return registered;
    }
}
