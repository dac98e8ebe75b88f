/*
 * Base class for most response models in this package, holding a result string and message, with
 * two string constants for the OK and NOK result values.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.model;

import java.io.Serializable;

public class GeneralResponseModel implements Serializable {
    private String result;
    private String resultMessage;

    public static String RESULT_STATUS_OK = "OK";
    public static String RESULT_STATUS_NOT_OK = "NOK";

    public String getResult() {
        return result;
    }

    public String getResultMessage() {
        return resultMessage;
    }
}
