/*
 * Shows alert dialogs, each started from createBuilder, which picks the dialog theme by API level.
 * Plain error dialogs have one OK button, confirmation dialogs start an intent on OK, and
 * two-button dialogs take caller listeners. The card registration dialog inflates its own layout,
 * and each of its buttons runs through CustomDialogOnClickListener so that it closes the dialog
 * before the caller's listener runs. The shared noAction listener lets a button only close the
 * dialog.
 */
package com.albedor.liveeventapp.android.base.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.albedor.liveeventapp.android.R;

/**
 * Helper class that displays dialogs of different types and with various functionalities.
 */
public class DialogHelper {

    /**
     * Display dialog that hints a user of technical error.
     *
     * @param callingActivity activity
     */
    public void showTechnicalErrorDialog(final Activity callingActivity) {
        // The text is read from the string resources through the calling activity, so the activity
        // must be usable as a context when an error is reported.
        final String message = callingActivity.getString(R.string.dialog_technicalError);
        showErrorDialog(callingActivity, message);
    }

    /**
     * Display dialog with an OK button.
     *
     * @param context
     * @param message
     */
    public void showErrorDialog(final Context context, final String message) {
        // Because the dialog is not cancelable, back and outside touches do not close it; only OK
        // does, and noAction adds nothing beyond that close.
        createBuilder(context).setMessage(message).setCancelable(false).setPositiveButton(android.R.string.ok, noAction).show();
    }

    /**
     * Display dialog with the provided message and with two buttons: OK and Cancel.
     *
     * @param context
     * @param message message to be displayed
     * @param intent
     */
    public void showConfirmationDialog(final Context context, int message, final Intent intent) {
        // OK starts the intent through the given context; Cancel gets noAction and only closes the
        // dialog.
        DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                // starts the given activity intent on OK
                context.startActivity(intent);
            }
        };
        showTwoButtonDialog(context, message, android.R.string.ok, android.R.string.cancel, onOkListener, noAction);
    }

    /**
     * Display dialog with a message and two clickable buttons.
     *
     * @param context             context
     *
     * @param message             message to be displayed
     *
     * @param positiveButtonId
     * @param negativeButtonId
     * @param onPositiveClickListener
     * @param onNegativeClickListener
     */
    public void showTwoButtonDialog(Context context, int message, int positiveButtonId, int negativeButtonId, DialogInterface.OnClickListener onPositiveClickListener, DialogInterface.OnClickListener onNegativeClickListener) {
        // The message and both button labels are resource ids, not literal strings.
        createBuilder(context)
                .setMessage(message).setCancelable(false).setPositiveButton(positiveButtonId, onPositiveClickListener)
                .setNegativeButton(negativeButtonId, onNegativeClickListener).show();
    }

    public void showCardRegistrationDialog(Context context, String title,
                                           int imageId, String mainText, String firstButtonText,
                                           View.OnClickListener onFirstClickListener) {
        // A null second text hides the second button, and its null listener is allowed because
        // CustomDialogOnClickListener checks for null.
        this.showCardRegistrationDialog(context, title, imageId, mainText, firstButtonText, onFirstClickListener, null, null);
    }

    public void showCardRegistrationDialog(Context context, String title,
                                           int imageId, String mainText, String firstButtonText,
                                           View.OnClickListener onFirstClickListener, String secondButtonText,
                                           View.OnClickListener onSecondClickListener) {
        AlertDialog.Builder builder = createBuilder(context);
        LayoutInflater factory = LayoutInflater.from(context);
        // Inflated without a parent because the dialog provides the container once setView is
        // called.
        final View view = factory.inflate(R.layout.card_registration_dialog, null);

        TextView titleTextView = (TextView) view.findViewById(R.id.dialog_title);
        titleTextView.setText(title);

        ImageView imageView = (ImageView) view.findViewById(R.id.dialog_image);
        imageView.setImageResource(imageId);

        TextView mainTextTextView = (TextView) view.findViewById(R.id.dialog_main_text);
        // mainText is parsed as HTML, so tags such as bold render as styling and literal angle
        // brackets must be escaped.
        mainTextTextView.setText(Html.fromHtml(mainText));

        Button firstButton = (Button) view.findViewById(R.id.dialog_first_button);
        firstButton.setText(firstButtonText);

        Button secondButton = (Button) view.findViewById(R.id.dialog_second_button);
        // With no second text the button is set to GONE, so the first button can take the freed
        // space.
        if (secondButtonText != null) {
            secondButton.setText(secondButtonText);
        } else {
            secondButton.setVisibility(View.GONE);
        }

        builder.setView(view);
        AlertDialog dialog = builder.create();

        // Listeners are attached only after create(), because each one needs the dialog instance
        // to dismiss it; buttons in a custom layout do not close the dialog on their own.
        firstButton.setOnClickListener(new CustomDialogOnClickListener(dialog, onFirstClickListener));
        secondButton.setOnClickListener(new CustomDialogOnClickListener(dialog, onSecondClickListener));

        dialog.show();
    }

    /**
     * Below API 21 (LOLLIPOP) the default dialog theme is used; from 21 on the AlertDialogCustom
     * style is applied.
     */
    public static AlertDialog.Builder createBuilder(Context context) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context);
        } else {
            builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        }
        return builder;
    }
    //----------------------------------------------------
    //--------------------LISTENERS-----------------------

    private DialogInterface.OnClickListener noAction = new DialogInterface.OnClickListener() {
        // Builder buttons dismiss their dialog after the click anyway, so this empty listener
        // gives a plain close button.
        @Override
        public void onClick(final DialogInterface dialog, final int id) {
            // do nothing
        }
    };

    /**
     * Adapts a view click listener for the custom layout buttons, holding the dialog to close and
     * an optional listener to call.
     */
    private class CustomDialogOnClickListener implements View.OnClickListener {

        AlertDialog dialog;
        View.OnClickListener listener;

        CustomDialogOnClickListener(AlertDialog dialog, View.OnClickListener listener) {
            this.dialog = dialog;
            this.listener = listener;
        }

        /**
         * Always dismisses the dialog even if the listener is null.
         *
         * @param v
         */
        @Override
        public void onClick(View v) {
            // Dismissing first means the dialog is already closing when the caller's listener
            // runs.
            this.dialog.dismiss();
            if (this.listener != null) {
                listener.onClick(v);
            }
        }
    }

}
