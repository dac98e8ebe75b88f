/*
 * Shows a confirmation screen for blocking one cashless card, whose id arrives as an intent extra.
 * The confirm button is wired to the block request from the start, while the agree checkbox
 * switches its enabled state and text color. A confirmed request goes through the payment manager.
 * Success shows the server's result text and closes the screen; failure shows an error dialog and
 * leaves the screen open.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.ToolbarActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.BlockedCardResponse;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.CardIdModel;

/**
 * This class handles the block card activity.
 */
public class BlockCardActivity extends ToolbarActivity {

    /**
     * Intent extra key under which the caller puts the card's CardIdModel; CardOverviewAdapter
     * fills it from the card's id.
     */
    public static final String INTENT_CARD_ID = "CARD_ID";

    private Button confirmButton;

    private Button cancelButton;

    private CheckBox agreeCheckbox;

    private CardIdModel cardIdModel;

    private int enabledColor;

    private int disabledColor;

    private View.OnClickListener finishActivityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener blockCardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sends the cardIdModel read in onCreateExceptionSafe. That field is set before any
            // button listener is attached, so it is available whenever this click handler runs.
            LeaApp.getInstance().getPaymentManager().blockCard(cardIdModel, new FutureCallback<BlockedCardResponse>() {
                @Override
                public void onSuccess(BlockedCardResponse result) {
                    Toast.makeText(BlockCardActivity.this, result.getResult(), Toast.LENGTH_SHORT).show();
                    finish();
                }

                @Override
                public void onFailure(Throwable t) {
                    // On failure the activity stays open, so the user can press confirm again.
                    PaymentUtils.showErrorDialog(BlockCardActivity.this, t.getMessage());
                }
            });
        }
    };

    private CompoundButton.OnCheckedChangeListener checkboxListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Enabled state and text color follow the checkbox together. Checked gives an enabled
            // button with enabledColor; unchecked gives a disabled button with disabledColor.
            confirmButton.setEnabled(isChecked);
            confirmButton.setTextColor(isChecked ? enabledColor : disabledColor);
        }
    };

    @Override
    protected void setupContentView() {
        setContentView(R.layout.block_card);
    }

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);
        // The cast throws ClassCastException if the extra stored under INTENT_CARD_ID is not a
        // CardIdModel.
        cardIdModel = (CardIdModel) getIntent().getExtras().get(INTENT_CARD_ID);

        enabledColor = getResources().getColor(R.color.introButtonTextColor);
        disabledColor = getResources().getColor(R.color.linkButton);

        setTitle(getString(R.string.card_action_block));

        confirmButton = (Button) findViewById(R.id.confirm_block);
        confirmButton.setOnClickListener(blockCardListener);
        // Only the text color is set here; the enabled state is first changed when
        // checkboxListener fires.
        confirmButton.setTextColor(disabledColor);

        cancelButton = (Button) findViewById(R.id.cancel_block);
        cancelButton.setOnClickListener(finishActivityListener);

        agreeCheckbox = (CheckBox) findViewById(R.id.confirm_block_checkbox);
        agreeCheckbox.setOnCheckedChangeListener(checkboxListener);
    }
}
