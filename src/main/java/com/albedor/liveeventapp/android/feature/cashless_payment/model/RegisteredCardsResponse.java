/*
 * One page of registered cards, with page size, current page number and item count alongside the
 * card list and inherited result fields.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.model;

import java.util.List;

public class RegisteredCardsResponse extends GeneralResponseModel {
    private int pageSize;
    private int currentPage;
    private int numberOfItems;

    /**
     * No default is assigned, so this is null rather than empty unless filled.
     */
    private List<RegisteredCardModel> registeredCards;

    public List<RegisteredCardModel> getRegisteredCards() {
        return registeredCards;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getNumberOfItems() {
        return numberOfItems;
    }
}
