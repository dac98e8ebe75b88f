package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.view.View;

/**
 * This interface should be the base contract for all building block views.
 */
public interface CashlessUIComponent {

    /**
     * This method provides a view for each UI building block.
     *
     * @return The built block.
     */
    View getView();
}
