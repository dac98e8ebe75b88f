package com.albedor.liveeventapp.android.base.exception_handling;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.albedor.liveeventapp.android.base.helper.DialogHelper;

/**
 * Base class for activities which protects from crashes.
 *
 * If an uncaught exception occurs, the OS will force close the application, so the lifecycle methods
 * of this class catch runtime exceptions instead of letting them propagate.
 *
 * This class applies the template method pattern, providing all Exception safe method counterparts of the well known Activity methods.
 * Unexpected exceptions are handled gracefully in the end, e.g. an error message is displayed to the user and exception is logged for further analysis.
 */
public abstract class ExceptionSafeActivity extends AppCompatActivity {
    private static final String LOG_TAG = ExceptionSafeActivity.class.toString();

    @Override
    final protected void onCreate(final Bundle savedInstanceState) {
        // Runs before super.onCreate, so a subclass can prepare state (for example a theme) that
        // must exist before the framework creates the activity; it is not wrapped, so an exception
        // here still crashes.
        beforeOnCreate();
        // Called outside the try block so a failure in the framework's own onCreate is never
        // swallowed; only subclass code is guarded.
        super.onCreate(savedInstanceState);
        try {
            onCreateExceptionSafe(savedInstanceState);
        } catch (RuntimeException e) {
            String message = "There was a problem in onCreate";
            handleException(e, message);
        }
    }

    /**
     * Nothing is done by default - this is at the discretion of the concrete implementations.
     */
    protected void beforeOnCreate() {
        // Do nothing by default
    }

    @Override
    final protected void onResume() {
        try {
            onResumeExceptionSafe();
        } catch (RuntimeException e) {
            String message = "There was a problem in onResume";
            handleException(e, message);
        }
        // super.onResume is called even when the subclass code threw, because the framework
        // requires the super call and throws if it is skipped.
        super.onResume();
    }

    @Override
    final protected void onPause() {

        try {
            onPauseExceptionSafe();
        } catch (RuntimeException e) {
            String message = "There was a problem in onPause";
            handleException(e, message);
        }
        // Same as onResume: the super call runs after the guarded code whether or not it failed.
        super.onPause();
    }

    /************************** template methods **************************/

    /**
     * Called whenever an item in options menu is selected.
     *
     * @return boolean Return false to allow normal menu processing to proceed,
     * true to consume it here.
     */
    @Override
    final public boolean onOptionsItemSelected(final MenuItem item) {
        // Starts as true so that, when the subclass throws, the event counts as consumed and no
        // further menu handling runs on a half-processed item.
        boolean isProcessed = true;
        try {
            if (!onOptionsItemSelectedExceptionSafe(item)) {
                // The framework handler runs only when the subclass returns false, meaning it did
                // not handle the item.
                isProcessed = super.onOptionsItemSelected(item);
            }
        } catch (RuntimeException e) {
            String message = "There was a problem in onOptionsItemSelected";
            handleException(e, message);
        }

        return isProcessed;
    }

    /**
     * Return true to consume the item; the default false passes every item to the framework.
     */
    protected boolean onOptionsItemSelectedExceptionSafe(final MenuItem item) {
        return false;
    }

    @Override
    final public boolean onCreateOptionsMenu(final Menu menu) {
        // On an exception the menu is still reported as shown, possibly with whatever items were
        // added before the failure.
        boolean isProcessed = true;
        try {
            if (!onCreateOptionsMenuExceptionSafe(menu)) {
                isProcessed = super.onCreateOptionsMenu(menu);
            }
        } catch (RuntimeException e) {
            String message = "There was a problem in onCreateOptionsMenu";
            handleException(e, message);
        }

        return isProcessed;
    }

    /**
     * Return true when the menu has been created here; false lets the framework decide whether to
     * show it.
     */
    protected boolean onCreateOptionsMenuExceptionSafe(final Menu menu) {
        return false;
    }

    @Override
    final protected void onTitleChanged(final CharSequence title, final int color) {
        // Unlike the other lifecycle methods, super runs first here, so the subclass sees the
        // title already applied.
        super.onTitleChanged(title, color);
        try {
            onTitleChangedExceptionSafe(title, color);
        } catch (RuntimeException e) {
            String message = "There was a problem in onTitleChanged";
            handleException(e, message);
        }
    }

    /**
     * Override this method in your activity to do something if the title of the activity changes.
     *
     * The default implementation is empty.
     *
     * @param title the new title.
     * @param color the color to use.
     */
    public void onTitleChangedExceptionSafe(CharSequence title, int color) {
        // empty default implementation
    }

    /**
     * This is only the counterpart of the onCreate but does not contain the setContentView(...) call.
     *
     * @param savedInstanceState
     */
    protected void onCreateExceptionSafe(final Bundle savedInstanceState) {
        // do nothing by default
    }

    /**
     * Runs before super.onResume, while the framework's resume work has not yet been done.
     */
    protected void onResumeExceptionSafe() {
        // do nothing by default
    }

    /**
     * Runs before super.onPause.
     */
    protected void onPauseExceptionSafe() {
        // do nothing by default
    }

    /* Runtime exceptions thrown while handling a new intent are caught and reported
     * instead of crashing the application.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // The framework's bookkeeping runs first, so fragment transactions of the subclass are
        // allowed again; getIntent() returns the new intent from here on.
        super.onNewIntent(intent);
        setIntent(intent);
        try {
            onNewIntentExceptionSafe(intent);
        } catch (RuntimeException e) {
            String message = "There was a problem in onNewIntent";
            handleException(e, message);
        }
    }

    public void onNewIntentExceptionSafe(Intent intent) {
        // empty default implementation
    }

    // ------------------------------------------------------------------------------------
    private void handleException(final RuntimeException e, final String message) {
        // log the exception
        Log.e(LOG_TAG, message, e);

        // show a dialog with a technical error message
        DialogHelper dialogHelper = new DialogHelper();
        // Shows a modal dialog that cannot be cancelled, so every caught lifecycle error
        // interrupts the user, not just the log.
        dialogHelper.showTechnicalErrorDialog(this);
    }
}
