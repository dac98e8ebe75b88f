/*
 * Pager adapter that builds a fresh intro fragment for each position from the list of classes
 * shared with IntroComponent. Each page gets its page number, the total page count and the advance
 * listener. Login pages also get the create-account listener, and favorite pages get the
 * skip-to-login listener.
 */
package com.albedor.liveeventapp.android.feature.intro;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.View;

import java.util.List;

public class IntroFragmentPagerAdapter extends FragmentStatePagerAdapter {

    Activity activity;

    /**
     * A shared reference, not a copy, so inserts and removals by IntroComponent are seen by
     * getItem and getCount.
     */
    List<Class> introFragments;

    View.OnClickListener nextIntroFragmentClickListener;
    View.OnClickListener createAccountClickListener;
    View.OnClickListener skipToLoginClickListener;

    public IntroFragmentPagerAdapter(Activity activity, List<Class> introFragments,
                                     View.OnClickListener nextIntroFragmentClickListener,
                                     View.OnClickListener createAccountClickListener,
                                     View.OnClickListener skipToLoginClickListener) {
        super(activity.getFragmentManager());
        this.introFragments = introFragments;
        this.activity = activity;
        this.nextIntroFragmentClickListener = nextIntroFragmentClickListener;
        this.createAccountClickListener = createAccountClickListener;
        this.skipToLoginClickListener = skipToLoginClickListener;
    }

    @Override
    public Fragment getItem(final int position) {
        AbstractIntroFragment fragmentObject = null;
        try {
            // Needs a public no-argument constructor, and the class must extend
            // AbstractIntroFragment or the cast fails.
            fragmentObject = (AbstractIntroFragment) introFragments.get(position).newInstance();
            Bundle arguments = new Bundle();
            // The page number is 1-based: position 0 in a 5-item list gets CURRENT_PAGE 1 and
            // TOTAL_PAGES 5.
            arguments.putInt(AbstractIntroFragment.CURRENT_PAGE, position + 1);
            arguments.putInt(AbstractIntroFragment.TOTAL_PAGES, introFragments.size());
            fragmentObject.setArguments(arguments);
            fragmentObject.setNextIntroFragmentClickListener(nextIntroFragmentClickListener);
            if (fragmentObject instanceof LoginIntroFragment) {
                ((LoginIntroFragment)fragmentObject).setCreateAccountClickListener(createAccountClickListener);
            } else if (fragmentObject instanceof FavoriteIntroFragment) {
                ((FavoriteIntroFragment)fragmentObject).setSkipToLoginFragmentClickListener(skipToLoginClickListener);
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return fragmentObject;
    }

    @Override
    public int getCount() {
        return introFragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so inserted or
        // removed classes appear and page counters get the new total.
        return FragmentStatePagerAdapter.POSITION_NONE;
    }

}
