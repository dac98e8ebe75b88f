/*
 * Collects first name, last name and IBAN for one card and sends a reimbursement request through
 * PaymentManager. The card comes from the starting intent under INTENT_CARD and is read in
 * onCreateExceptionSafe, which also looks up every view the two listener fields later use. A
 * successful response shows the amount in a toast and closes the screen. A failed one re-enables
 * submit so the user can correct the input and try again.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.android.girders.core.ui.UiUtils;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.ToolbarActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.CardIdModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.ReimburseResponse;

public class ReclaimCreditActivity extends ToolbarActivity {

    /**
     * Extra key under which the starting intent must put a CardIdModel.
     */
    public static final String INTENT_CARD = "intent-card-id-model";
    private CardIdModel cardIdModel;
    private View progressBar;
    private EditText firstName;
    private EditText lastName;
    private EditText iban;
    private Button submit;

    private FutureCallback<ReimburseResponse> reimburseResponseFutureCallback = new FutureCallback<ReimburseResponse>() {
        @Override
        public void onSuccess(ReimburseResponse result) {
            progressBar.setVisibility(View.GONE);
            // The toast text is the label, the amount, one space and the currency, in that order.
            StringBuilder sb = new StringBuilder();
            sb.append("Amount to be reimbursed: ");
            sb.append(result.getAmount());
            sb.append(" ");
            sb.append(result.getCurrency());
            Toast.makeText(ReclaimCreditActivity.this, sb.toString(), Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override
        public void onFailure(Throwable t) {
            progressBar.setVisibility(View.GONE);
            // Re-enabling submit here is the only way the form becomes usable again after a send.
            submit.setEnabled(true);
            PaymentUtils.showErrorDialog(ReclaimCreditActivity.this, t.getMessage());
        }
    };

    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only emptiness is checked here; a rejected request surfaces through onFailure with
            // the error's message.
            if (!isInputValid()) {
                Toast.makeText(ReclaimCreditActivity.this, getString(R.string.missing_info),
                        Toast.LENGTH_SHORT).show();
            } else {
                // The progress bar is hidden again in both callback branches; submit stays
                // disabled until the request has failed, so only one request is sent.
                progressBar.setVisibility(View.VISIBLE);
                submit.setEnabled(false);
                String firstNameInput = firstName.getText().toString();
                String lastNameInput = lastName.getText().toString();
                String ibanInput = iban.getText().toString();

                LeaApp.getInstance().getPaymentManager().reimburseCard(cardIdModel, firstNameInput, lastNameInput,
                        ibanInput, reimburseResponseFutureCallback);
                UiUtils.hideKeyboard(v);
            }
        }
    };

    @Override
    protected void setupContentView() {
        setContentView(R.layout.reimburse_layout);
    }

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);

        Intent intent = getIntent();
        // getExtras must be non-null and hold a CardIdModel under INTENT_CARD; there is no
        // fallback when the extra is missing.
        cardIdModel = (CardIdModel) intent.getExtras().get(INTENT_CARD);
        progressBar = findViewById(R.id.progressBar);
        firstName = findViewById(R.id.reimburse_firstname);
        lastName = findViewById(R.id.reimburse_lastname);
        iban = findViewById(R.id.reimburse_iban);
        submit = findViewById(R.id.submit_reimbursement);
        submit.setOnClickListener(submitClickListener);
        setTitle(getString(R.string.card_action_reclaim_credit));
    }

    /**
     * Each field is tested even after one fails, because &= does not short-circuit; whitespace
     * counts as input, so a single space passes.
     */
    private boolean isInputValid() {
        boolean valid = true;
        valid &= firstName.getText().length() > 0;
        valid &= lastName.getText().length() > 0;
        valid &= iban.getText().length() > 0;
        return valid;
    }
}
