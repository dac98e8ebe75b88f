package com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.model;

/**
 * A transaction whose status could not be sent to the backend and is sent again later. Two models
 * are equal when their transaction ids are, so a stored entry can be found and removed once it has
 * been sent.
 */
public abstract class FailedTransactionModel {

    private String transactionId;

    public FailedTransactionModel(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FailedTransactionModel)) {
            return false;
        }
        FailedTransactionModel other = (FailedTransactionModel) o;
        // Two models with null ids are equal too, and the subclass is not compared, so different
        // subclasses with the same id match.
        return transactionId != null ? transactionId.equals(other.transactionId) : other.transactionId == null;
    }

    @Override
    public int hashCode() {
        // Must agree with equals: it hashes the id alone and gives 0 for a null id.
        return transactionId != null ? transactionId.hashCode() : 0;
    }
}
