/*
 * Backs the transaction history's expandable list, with days as groups and their transactions as
 * children. It reads the list it was given by reference, so a caller's in-place changes appear
 * after notifyDataSetChanged. A collapsed day reports at most three children and an expanded day
 * reports all of them. Each group is expanded whenever its view is drawn. Ids are all zero,
 * hasStableIds is false, and getGroup and getChild return null, so rows are built from the list
 * directly.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TransactionModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TransactionsPerDay;

import java.util.List;

public class TransactionsAdapter extends BaseExpandableListAdapter {
    /**
     * Example: a collapsed day with 5 transactions shows 3 rows, while one with 2 transactions
     * shows both.
     */
    private static final int MAX_CHILDREN_WHILE_COLLAPSED = 3;

    private Activity activity;
    private List<TransactionsPerDay> transactionsPerDays;

    public TransactionsAdapter(Activity activity, List<TransactionsPerDay> transactionsPerDays) {
        this.activity = activity;
        this.transactionsPerDays = transactionsPerDays;
    }

    @Override
    public int getGroupCount() {
        return transactionsPerDays.size();
    }

    /**
     * A collapsed day shows at most MAX_CHILDREN_WHILE_COLLAPSED transactions.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        int transactionSize;
        if (transactionsPerDays.get(groupPosition).isExpanded()) {
            transactionSize = transactionsPerDays.get(groupPosition).getTransactions().size();
        } else {
            transactionSize = Math.min(transactionsPerDays.get(groupPosition).getTransactions().size(), MAX_CHILDREN_WHILE_COLLAPSED);
        }
        return transactionSize;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.transactions_parent_item, null);
        }

        TextView transactionDate = convertView.findViewById(R.id.transaction_date);
        // The title comes from the first transaction's date, which shares the extractDateFromTZD
        // key the activity grouped by. The next call expands the group on every draw, so the list
        // always lays out children and the expanded flag alone decides how many there are.
        transactionDate.setText(PaymentUtils.extractDateFromTZD(transactionsPerDays.get(groupPosition).get(0).getDate()));
        ((ExpandableListView) parent).expandGroup(groupPosition);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.transactions_child_item, null);
        }

        // childPosition stays below getChildrenCount, so a collapsed day only ever reads its first
        // three transactions.
        TransactionModel item = transactionsPerDays.get(groupPosition).get(childPosition);

        TextView transactionTime = convertView.findViewById(R.id.transaction_time);
        transactionTime.setText(PaymentUtils.extractTimeFromTZD(item.getDate()));

        TextView transactionLocation = convertView.findViewById(R.id.transaction_location);
        transactionLocation.setText(item.getLocation());

        ImageView transactionSign = convertView.findViewById(R.id.transaction_sign);
        // Zero amounts get the plus sign.
        transactionSign.setImageResource(item.getAmount() >= 0 ? R.drawable.plus_sign : R.drawable.minus_sign);

        TextView transactionAmount = convertView.findViewById(R.id.transaction_amount);
        // String.format without a locale uses the device default, so the decimal separator can
        // vary; in a dot locale an amount of 7.5 shows as the currency, a space and "7.50".
        transactionAmount.setText(String.format("%s %.2f", item.getCurrency(), item.getAmount()));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children must be selectable for the child click listener in TransactionsActivity to
        // receive taps.
        return true;
    }
}
