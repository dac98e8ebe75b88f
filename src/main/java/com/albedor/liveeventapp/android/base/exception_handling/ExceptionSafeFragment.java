package com.albedor.liveeventapp.android.base.exception_handling;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albedor.liveeventapp.android.base.helper.DialogHelper;

/**
 * Base class for fragments which should be exception-safe.
 *
 * This class applies the template method pattern, providing all Exception safe method counterparts of the well known Fragment methods.
 * Unexpected exceptions are handled gracefully in the end, e.g. an error message is displayed to the user and exception is logged for further analysis.
 */
public abstract class ExceptionSafeFragment extends Fragment {
    private static final String LOG_TAG = ExceptionSafeFragment.class.toString();

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        try {
            // Here super is inside the try, so exceptions from the framework call are also caught
            // and reported, unlike in ExceptionSafeActivity.
            super.onActivityCreated(savedInstanceState);
            onActivityCreatedExceptionSafe(savedInstanceState);
        } catch (RuntimeException e) {
            String message = "There was a problem in onActivityCreated";
            handleException(e, message);
        }
    }

    @Override
    public final void onResume() {
        try {
            super.onResume();
            onResumeExceptionSafe();
        } catch (RuntimeException e) {
            String message = "There was a problem in onResume";
            handleException(e, message);
        }
    }

    @Override
    public final void onPause() {
        try {
            // If super.onPause throws, the subclass's onPauseExceptionSafe is skipped.
            super.onPause();
            onPauseExceptionSafe();
        } catch (RuntimeException e) {
            String message = "There was a problem in onPause";
            handleException(e, message);
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            onCreateExceptionSafe(savedInstanceState);
        } catch (RuntimeException e) {
            // The message names onCreateView even though this is onCreate, so log entries from
            // both methods look the same.
            String message = "There was a problem in onCreateView";
            handleException(e, message);
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Stays null when the subclass throws or returns null; the framework's default view, null
        // for a plain Fragment, is then used.
        View view = null;
        try {
            view = onCreateViewExceptionSafe(inflater, container, savedInstanceState);
        } catch (RuntimeException e) {
            String message = "There was a problem in onCreateView";
            handleException(e, message);
        }

        return view != null ? view : super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        try {
            // Menu options are only requested from the fragment if setHasOptionsMenu(true) was
            // called.
            super.onCreateOptionsMenu(menu, inflater);
            onCreateOptionsMenuExceptionSafe(menu, inflater);
        } catch (RuntimeException e) {
            String message = "There was a problem in onCreateOptionsMenu";
            handleException(e, message);
        }
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            onViewCreatedExceptionSafe(view, savedInstanceState);
        } catch (RuntimeException e) {
            String message = "There was a problem in onViewCreated";
            handleException(e, message);
        }
    }

    /**
     * This is only the counterpart of the onActivityCreated.
     *
     * @param savedInstanceState
     */
    public void onActivityCreatedExceptionSafe(Bundle savedInstanceState) {
        // do nothing by default
    }

    public void onResumeExceptionSafe() {
        // do nothing by default
    }

    public void onPauseExceptionSafe() {
        // do nothing by default
    }

    public void onCreateExceptionSafe(final Bundle savedInstanceState) {
        // do nothing by default
    }

    private void handleException(final RuntimeException e, final String message) {
        // log the exception
        Log.e(LOG_TAG, message, e);

        // show a dialog with a technical error message
        DialogHelper dialogHelper = new DialogHelper();
        // getActivity() returns null when the fragment is detached, and then showing the dialog
        // itself throws, outside any catch.
        dialogHelper.showTechnicalErrorDialog(getActivity());
    }

    protected void onCreateOptionsMenuExceptionSafe(final Menu menu, final MenuInflater inflater) {
        // left blank if you don't use menu in the fragment
    }

    /**
     * This is only the counterpart of the onCreateView.
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return View
     */
    public abstract View onCreateViewExceptionSafe(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState);

    /**
     * Subclasses must implement this; it receives the view that onCreateView returned.
     */
    protected abstract void onViewCreatedExceptionSafe(final View view, final Bundle savedInstanceState);

}
