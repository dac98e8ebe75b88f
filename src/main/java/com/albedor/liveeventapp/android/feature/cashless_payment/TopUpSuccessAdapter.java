/*
 * Renders the mixed rows of the top-up result list, where each item is either a
 * TopUpTransactionModel or an AdditionalTransaction. Both types share one row layout with sign,
 * amount and currency; only additional transactions show a description.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.AdditionalTransaction;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpTransactionModel;

import java.util.List;

public class TopUpSuccessAdapter extends ArrayAdapter<Object> {
    private LayoutInflater inflater;

    public TopUpSuccessAdapter(Context context, int resource, List<Object> objects) {
        // The resource id passed to ArrayAdapter is not used for rows, because getView inflates
        // its own layout for every new row.
        super(context, resource, objects);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Rows are recycled through convertView, so each branch below sets every field it
            // uses, including the description's visibility.
            view = inflater.inflate(R.layout.transaction_list_item, null);
        }

        TextView amountSign = view.findViewById(R.id.amount_sign);
        TextView amount = view.findViewById(R.id.top_up_card_amount);
        TextView currency = view.findViewById(R.id.top_up_card_currency);
        TextView description = view.findViewById(R.id.top_up_description);

        Object item = getItem(position);

        if (item instanceof TopUpTransactionModel) {
            TopUpTransactionModel transaction = (TopUpTransactionModel) item;
            // A zero amount counts as non-negative and shows "+".
            amountSign.setText(transaction.getAmount() >= 0 ? "+" : "-");
            amount.setText(String.valueOf(transaction.getAmount()));
            currency.setText(transaction.getCurrency());
            // Hiding the description matters when the recycled view last showed an additional
            // transaction whose description was visible.
            description.setVisibility(View.GONE);
        } else if (item instanceof AdditionalTransaction) {
            AdditionalTransaction additionalTransaction = (AdditionalTransaction) item;
            // The additional amount is read through doubleValue for the sign check, while its own
            // string form fills the amount field.
            amountSign.setText(additionalTransaction.getAmount().doubleValue() >= 0 ? "+" : "-");
            amount.setText(String.valueOf(additionalTransaction.getAmount()));
            currency.setText(additionalTransaction.getCurrency());
            description.setText(additionalTransaction.getDescription());
            description.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
