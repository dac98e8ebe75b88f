/*
 * Renders each transaction row with its time, a plus or minus icon and the formatted amount, and
 * hides the location field.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpTransactionModel;

import java.util.List;

public class FailedTransactionsAdapter extends ArrayAdapter<TopUpTransactionModel> {

    public FailedTransactionsAdapter(Context ctx, List<TopUpTransactionModel> transactions) {
        // Resource id 0 is passed because getView inflates its own layout; the adapter uses the
        // caller's list, so changes to that list appear after notifyDataSetChanged.
        super(ctx, 0, transactions);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.failed_transactions_item, null);
        }

        TopUpTransactionModel model = getItem(position);

        TextView transactionTime = v.findViewById(R.id.transaction_time);
        transactionTime.setText(PaymentUtils.extractTimeFromTZD(model.getLastUpdate()));
        v.findViewById(R.id.transaction_location).setVisibility(View.GONE);
        ImageView transactionSign = v.findViewById(R.id.transaction_sign);
        // Zero counts as positive, so 0.00 shows the plus icon and -3.50 shows the minus icon.
        transactionSign.setImageResource(model.getAmount() >= 0 ? R.drawable.plus_sign : R.drawable.minus_sign);
        TextView transactionAmount = v.findViewById(R.id.transaction_amount);
        // For currency CHF and amount 12.5 this gives "CHF 12.50"; the decimal separator follows
        // the default locale.
        transactionAmount.setText(String.format("%s %.2f", model.getCurrency(), model.getAmount()));

        return v;
    }
}
