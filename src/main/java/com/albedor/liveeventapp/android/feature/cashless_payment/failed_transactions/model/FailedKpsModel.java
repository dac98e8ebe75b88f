/*
 * Holds a KPS payment result that could not be reported to the server. It is keyed by the local
 * transaction ID passed to the parent and also keeps the status that was being sent, and it
 * renders the KPS fields as text for logging.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.model;

import com.albedor.liveeventapp.android.feature.cashless_payment.model.KpsPaymentDetails;

public class FailedKpsModel extends FailedTransactionModel {

    private KpsPaymentDetails kpsPaymentDetails;
    /**
     * Set separately after construction: KpsHandler stores READY_TO_TOP_UP or
     * MONEY_TRANSFERED_FAILED here, and toString leaves it out.
     */
    private String status;

    public FailedKpsModel(String transactionId, KpsPaymentDetails kpsPaymentDetails) {
        super(transactionId);
        this.kpsPaymentDetails = kpsPaymentDetails;
    }

    public KpsPaymentDetails getKpsPaymentDetails() {
        return kpsPaymentDetails;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Writes one name-value line per KPS field and dereferences the details, so they must be
        // non-null.
        return "kpsResultCode: " + kpsPaymentDetails.getKpsResultCode() + "\n" +
                "kpsOrderDescription: " + kpsPaymentDetails.getKpsOrderDescription() + "\n" +
                "kpsTransactionID: " + kpsPaymentDetails.getKpsTransactionID() + "\n" +
                "kpsAmount: " + kpsPaymentDetails.getKpsAmount() + "\n" +
                "kpsResultSequenceNo: " + kpsPaymentDetails.getKpsResultSequenceNo() + "\n" +
                "kpsSignature: " + kpsPaymentDetails.getKpsSignature() + "\n" +
                "kpsResultResponseCode: " + kpsPaymentDetails.getKpsResultResponseCode() + "\n" +
                "kpsCurrency: " + kpsPaymentDetails.getKpsCurrency() + "\n";
    }
}
