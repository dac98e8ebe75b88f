/*
 * Base for intro pages, which inflates the layout a subclass names and wires that layout's advance
 * button to a listener supplied from outside. When the layout has a pageCounter view and the
 * arguments carry both page values, it also shows a page counter. After the account flow reports a
 * login, the page advances as if that button had been pressed.
 */
package com.albedor.liveeventapp.android.feature.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.feature.login.AbstractAccountFragment;

public abstract class AbstractIntroFragment extends AbstractAccountFragment {

    public static final String CURRENT_PAGE = "current_page";
    public static final String TOTAL_PAGES = "total_pages";

    /**
     * Must be set before the view is created; a listener set later never reaches the button.
     */
    private View.OnClickListener nextIntroFragmentClickListener;

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);
    }

    @Override
    public View onCreateViewExceptionSafe(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getFragmentLayoutId(), container, false);
        Button nextFragment = (Button) view.findViewById(getButtonIdForMovingToNextFragment());
        nextFragment.setOnClickListener(nextIntroFragmentClickListener);

        TextView pageCounter = (TextView) view.findViewById(R.id.pageCounter);
        // For example, CURRENT_PAGE 2 and TOTAL_PAGES 5 produce the text "2/5"; if either key is
        // absent the counter keeps its layout text.
        if (pageCounter != null && getArguments().containsKey(CURRENT_PAGE) && getArguments().containsKey(TOTAL_PAGES)) {
            int currentPage = getArguments().getInt(CURRENT_PAGE);
            int totalPages = getArguments().getInt(TOTAL_PAGES);

            pageCounter.setText(String.format("%d/%d", currentPage, totalPages));
        }

        return view;
    }

    abstract protected int getFragmentLayoutId();

    abstract protected int getButtonIdForMovingToNextFragment();

    @Override
    protected void afterLogin() {
        // The listener is called with a null view, so it must not rely on its argument.
        nextIntroFragmentClickListener.onClick(null);
    }

    public void setNextIntroFragmentClickListener(View.OnClickListener listener) {
        this.nextIntroFragmentClickListener = listener;
    }

    public View.OnClickListener getNextIntroFragmentClickListener() {
        return nextIntroFragmentClickListener;
    }
}
