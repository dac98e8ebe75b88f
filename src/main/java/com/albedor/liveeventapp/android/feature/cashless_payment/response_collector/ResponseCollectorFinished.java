package com.albedor.liveeventapp.android.feature.cashless_payment.response_collector;

import com.albedor.liveeventapp.android.feature.cashless_payment.model.AdditionalTransaction;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpCardModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpTransactionModel;

import java.util.List;

/**
 * Callback for MultipleTopUpsHandler; allRequestsFinished is called once after the last request in
 * the chain succeeds.
 */
public interface ResponseCollectorFinished {

    /**
     * Called when all responses have arrived.
     * @param transactions - the list of transactions on which the request was sent.
     */
    void allRequestsFinished(List<TopUpTransactionModel> transactions, TopUpCardModel lastTopUp, List<AdditionalTransaction> additionalTransactions);

    /**
     * If some error occurs then this method is called.
     * @param exc - the exception.
     */
    void onErrorOccurred(Throwable exc);

}
