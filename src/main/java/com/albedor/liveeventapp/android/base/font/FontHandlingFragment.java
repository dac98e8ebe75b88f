package com.albedor.liveeventapp.android.base.font;

import android.os.Bundle;
import android.view.View;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.exception_handling.ExceptionSafeFragment;

/**
 * Fragment counterpart of FontHandlingActivity: applies the custom fonts to the fragment's view.
 */
public abstract class FontHandlingFragment extends ExceptionSafeFragment {

    @Override
    protected void onViewCreatedExceptionSafe(View view, Bundle savedInstanceState) {
        // Changes the fonts of the view handed in; subclasses overriding this must call super to
        // keep them.
        FontUtils.changeFont(view);
    }

    /**
     * Shows or hides the view progressBar of the fragment's layout, or else the one of the hosting
     * activity while the fragment has one.
     */
    public void showProgressBar(boolean shouldVisible) {
        // getView() is null before onCreateView and after onDestroyView; then the activity's bar
        // is used.
        View progressView = getView() != null ? getView().findViewById(R.id.progressBar) : null;
        // The host must be a FontHandlingActivity, else the cast below throws ClassCastException.
        if (progressView != null) {
            progressView.setVisibility(shouldVisible ? View.VISIBLE : View.GONE);
        } else if (getActivity() != null) {
            ((FontHandlingActivity) getActivity()).showProgressBar(shouldVisible);
        }
    }
}
