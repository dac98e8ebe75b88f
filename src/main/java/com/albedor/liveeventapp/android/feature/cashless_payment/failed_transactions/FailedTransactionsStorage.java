/*
 * Persists failed transactions as one JSON array in a single file through FileStorageHelper. Gson
 * gets a runtime type adapter, so each element records its subtype name and reads back as
 * FailedPaymitModel or FailedKpsModel. The handler's instanceof check depends on that. Adding and
 * removing each read the whole file, change the list and write all of it back.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.model.FailedKpsModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.model.FailedPaymitModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.model.FailedTransactionModel;
import com.albedor.liveeventapp.android.feature.geofence.FileStorageHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FailedTransactionsStorage {

    private static final String LOG_TAG = FailedTransactionsStorage.class.getSimpleName();
    private static final String FILENAME = "failed-transactions.json";
    private Gson gson;
    private FileStorageHelper fileStorageHelper;
    /**
     * A generic list type is needed because a plain List class would lose the element type for
     * Gson.
     */
    private Type listType;

    public FailedTransactionsStorage() {
        fileStorageHelper = new FileStorageHelper(LeaApp.getInstance(), FILENAME);

        listType = new TypeToken<ArrayList<FailedTransactionModel>>() {
        }.getType();

        // Subtype labels are the simple class names, so stored entries are tied to those names
        // when read back.
        RuntimeTypeAdapterFactory<FailedTransactionModel> runtimeTypeAdapterFactory = RuntimeTypeAdapterFactory
                .of(FailedTransactionModel.class)
                .registerSubtype(FailedPaymitModel.class, FailedPaymitModel.class.getSimpleName())
                .registerSubtype(FailedKpsModel.class, FailedKpsModel.class.getSimpleName());

        gson = new GsonBuilder().registerTypeAdapterFactory(runtimeTypeAdapterFactory).create();

        Log.d(LOG_TAG, "Failed transactions storage init");
    }

    public List<FailedTransactionModel> readFailedTransactions() {
        // A missing or empty file yields a new empty ArrayList rather than null, so callers can
        // call size and add directly.
        return TextUtils.isEmpty(fileStorageHelper.readData()) ? new ArrayList<FailedTransactionModel>() : gson.fromJson(fileStorageHelper.readData(), listType);
    }

    private void storeFailedTransactions(List<FailedTransactionModel> failedTransactions) {
        Log.d(LOG_TAG, "Stored data: ");
        for (FailedTransactionModel failedTransactionModel : failedTransactions) {
            Log.d(LOG_TAG, failedTransactionModel.toString());
        }
        String fileContent = gson.toJson(failedTransactions, listType);
        fileStorageHelper.saveData(fileContent);
    }

    public void addFailedTransaction(FailedTransactionModel failedTransaction) {
        List<FailedTransactionModel> allTransactions = readFailedTransactions();
        allTransactions.add(failedTransaction);
        storeFailedTransactions(allTransactions);
    }

    public void removeFailedTransaction(FailedTransactionModel failedTransaction) {
        List<FailedTransactionModel> allTransactions = readFailedTransactions();
        // List.remove matches by equals against objects freshly read from the file, so only a
        // stored entry equal to the argument is removed, and only the first such match.
        allTransactions.remove(failedTransaction);
        storeFailedTransactions(allTransactions);
    }
}
