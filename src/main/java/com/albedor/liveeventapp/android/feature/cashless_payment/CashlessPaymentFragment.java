/*
 * Shows the cashless screen: a card list with a cached footer for a logged-in user, or the
 * logged-out component otherwise. Creating the view first has a FailedTransactionsHandler check
 * and resend requests, then records whether a user is logged in. Each resume reloads the
 * registered cards while a user is logged in. If the view was built while logged out, it reselects
 * the "cashless" drawer item to rebuild the screen. After a successful load it stores the number
 * of activated cards, which the footer uses to limit registration.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.font.FontUtils;
import com.albedor.liveeventapp.android.base.navigation.NavigationDrawerActivity;
import com.albedor.liveeventapp.android.base.navigation.NavigationDrawerFragment;
import com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.FailedTransactionsHandler;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.RegisteredCardModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.RegisteredCardsResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * This class displays the card overview and handles the registered cards list.
 */
public class CashlessPaymentFragment extends NavigationDrawerFragment {

    private static final String LOG_TAG = CashlessPaymentFragment.class.getSimpleName();

    private List<RegisteredCardModel> cards;

    private CardOverviewAdapter adapter;

    private View footerView;

    /**
     * Holds the login state at view creation. It decides which layout was built and, on resume,
     * whether the list can be refilled or the screen must be rebuilt.
     */
    private boolean wasLoggedIn;

    @Override
    public View onCreateViewExceptionSafe(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FailedTransactionsHandler failedTransactionsHandler = new FailedTransactionsHandler();
        failedTransactionsHandler.checkAndResendRequests();

        wasLoggedIn = LeaApp.getInstance().getAccountManager().isUserLoggedIn();

        return wasLoggedIn ? prepareCardOverview() : new CashlessLoggedOutComponent(getActivity()).getView();
    }

    private View prepareCardOverview() {

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_view, null);
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        cards = new ArrayList<>();
        // cards is the adapter's backing list, so onResumeExceptionSafe updates it in place and
        // then notifies the adapter.
        adapter = new CardOverviewAdapter(getActivity(), 0, cards);
        listView.setAdapter(adapter);
        // The footer comes from getFooterView, so this same instance is the one whose fonts are
        // refreshed after each load.
        listView.addFooterView(getFooterView());
        return view;
    }

    @Override
    public void onResumeExceptionSafe() {

        super.onResumeExceptionSafe();

        if (LeaApp.getInstance().getAccountManager().isUserLoggedIn()) {

            showProgressBar(true);

            LeaApp.getInstance().getPaymentManager().getRegisteredCards(new FutureCallback<RegisteredCardsResponse>() {
                @Override
                public void onSuccess(RegisteredCardsResponse result) {
                    // Only prepareCardOverview creates cards and adapter, so a view built while
                    // logged out has neither. It is rebuilt through the drawer instead.
                    if (!wasLoggedIn) {
                        recreateCashlessPaymentFragment();
                    } else {
                        cards.clear();
                        cards.addAll(result.getRegisteredCards());
                        adapter.notifyDataSetChanged();
                        // Runs after the list is refilled, so the stored count matches the cards
                        // just received.
                        saveUnblockedRegisteredCardsCount();
                        showProgressBar(false);
                        FontUtils.changeFont(getFooterView());
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    PaymentUtils.showErrorDialog(getActivity(), t.getMessage());
                    showProgressBar(false);
                }
            });
        }
    }

    /**
     * The host must be a NavigationDrawerActivity for this cast to succeed.
     */
    private void recreateCashlessPaymentFragment() {
        ((NavigationDrawerActivity) getActivity()).selectItemFromDrawer("cashless");
    }

    /**
     * Creates the footer on first use and returns that same view on every later call.
     */
    private View getFooterView() {
        if (footerView == null) {
            footerView = new CardOverviewFooterComponent(getActivity()).getView();
        }
        return footerView;
    }

    /**
     * Counts only cards whose status is exactly "ACTIVATED". For example, two activated cards and
     * one card with any other status store 2. While cards is still null, the stored count is 0.
     */
    public void saveUnblockedRegisteredCardsCount() {
        int count = 0;

        if (cards != null) {
            for (RegisteredCardModel card : cards) {
                if (card.getCardStatus().equals("ACTIVATED")) {
                    count++;
                }
            }
        }

        LeaApp.getInstance().getPaymentManager().setRegisteredCardsCount(count);
    }
}
