/*
 * Response holder adding a redirect URL to the inherited result and message.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.model;

public class KpsOrderResponseModel extends GeneralResponseModel {
    private String redirectURL;

    public String getRedirectURL() {
        return redirectURL;
    }
}
