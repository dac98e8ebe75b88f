/*
 * Turns a raw network Response into a typed result for payment calls. The wrapped JSON is first
 * read as a GeneralResponseModel to check its result status. Only when that status is not the
 * not-OK value is the same JSON parsed again into the requested response class and passed on. A
 * null result, a not-OK status and a transport failure all reach the inner callback's onFailure,
 * carrying either the server's result message or the localized technical-error text.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import com.google.common.util.concurrent.FutureCallback;
import com.google.gson.Gson;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.android.girders.core.network.http.model.ResponseWithId;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.GeneralResponseModel;

import org.json.JSONObject;

public class WrappedPaymentResponseHandler<T> implements FutureCallback<Response> {

    private FutureCallback callback;
    private Gson gson;
    private Class responseClass;

    public WrappedPaymentResponseHandler(FutureCallback callback, Class responseClass) {
        this.callback = callback;
        this.responseClass = responseClass;
        gson = new Gson();
    }

    @Override
    public void onSuccess(Response result) {
        if (result == null) {
            callback.onFailure(new Throwable(LeaApp.getInstance().getString(R.string.dialog_technicalError)));
        } else {
            JSONObject responseObject = extractResponseJsonObject(result);

            GeneralResponseModel generalResponseModel = gson.fromJson(responseObject.toString(), GeneralResponseModel.class);

            if (generalResponseModel.getResult().equals(GeneralResponseModel.RESULT_STATUS_NOT_OK)) {
                // The server's own result message is forwarded here, unlike the other failure
                // paths, which use the generic technical-error text.
                callback.onFailure(new Throwable(generalResponseModel.getResultMessage()));
            } else {
                callback.onSuccess(gson.fromJson(responseObject.toString(), responseClass));
            }
        }
    }

    @Override
    public void onFailure(Throwable t) {
        callback.onFailure(new Throwable(LeaApp.getInstance().getString(R.string.dialog_technicalError)));
    }

    /**
     * Expects a ResponseWithId whose wrapped response holds a JSONObject; any other type makes the
     * casts throw ClassCastException.
     */
    public static JSONObject extractResponseJsonObject(Response result) {
        ResponseWithId responseWithId = (ResponseWithId) result;
        Response wrappedResponse = responseWithId.getWrappedResponse();
        return (JSONObject) wrappedResponse.getResponseObject();
    }
}
