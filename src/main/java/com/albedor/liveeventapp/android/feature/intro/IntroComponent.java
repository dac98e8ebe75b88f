/*
 * Builds the swipeable intro and holds its state. Enabled intro pages are read from configuration,
 * ordered by their "order" value, and the login page is dropped for a logged-in user. The result
 * is one mutable list of fragment classes that this component and its pager adapter share. Click
 * listeners handed to the pages either advance the pager, jump to login, or insert a registration
 * page. On every page change, login and registration pages next to the current one are removed,
 * and the adapter is refreshed so they are not shown again.
 */
package com.albedor.liveeventapp.android.feature.intro;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.albedor.android.girders.core.ui.UiUtils;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.configuration.ConfigurationService;
import com.albedor.liveeventapp.android.feature.home.HomeActivity;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class IntroComponent {

    IntroFragmentPagerAdapter pagerAdapter;
    ViewPager viewPager;
    Activity activity;

    /**
     * The same list object is handed to the adapter, so every add or remove here changes what the
     * adapter reports after notifyDataSetChanged.
     */
    List<Class> introFragmentsClasses;

    private View.OnClickListener nextIntroFragmentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With 5 pages, index 3 moves to 4; at index 4, 4 + 1 < 5 fails, so the intro closes
            // and HomeActivity opens on the configured drawer item.
            if (viewPager.getCurrentItem() + 1 < introFragmentsClasses.size()) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            } else {
                final Intent intent = new Intent(activity, HomeActivity.class);
                String redirectFromIntro;
                try {
                    redirectFromIntro = LeaApp.getInstance().getConfig().getString("redirectFromIntro");
                } catch (ConfigException e) {
                    redirectFromIntro = LeaApp.getInstance().getMenuItems().get(0).getName();
                }
                intent.putExtra("DRAWER_ELEMENT_ID", redirectFromIntro);
                activity.finish();
                activity.startActivity(intent);
            }
        }
    };

    View.OnClickListener skipToLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Jumps to the login page when one is listed; if it was removed, for example because
            // the user is logged in, nothing happens.
            for (int i = 0; i < introFragmentsClasses.size(); i++) {
                if (introFragmentsClasses.get(i).equals(LoginIntroFragment.class)) {
                    viewPager.setCurrentItem(i);
                }
            }
        }
    };

    View.OnClickListener createAccountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int newIndex = viewPager.getCurrentItem() + 1;
            // Registration is inserted right after the current page, then the adapter is refreshed
            // before the pager moves there, so the new index exists.
            introFragmentsClasses.add(newIndex, RegistrationIntroFragment.class);
            pagerAdapter.notifyDataSetChanged();
            viewPager.setCurrentItem(newIndex);
        }
    };

    public IntroComponent(Activity activity) {
        this.activity = activity;


        initFragmentList();
        // The listeners are fields already initialised by this point, so the adapter receives
        // non-null listeners.
        pagerAdapter = new IntroFragmentPagerAdapter(activity, introFragmentsClasses,
                nextIntroFragmentClickListener, createAccountClickListener, skipToLoginClickListener);

        View contentView = LayoutInflater.from(activity).inflate(R.layout.view_pager_layout, null);
        viewPager = (ViewPager) contentView.findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The progress bar view, when present, is used to hide the soft keyboard on each
                // page change.
                if (getView() != null && getView().findViewById(R.id.progressBar) != null) {
                    UiUtils.hideKeyboard(getView().findViewById(R.id.progressBar));
                }

                // delete login/registration fragment before to avoid showing it
                int deleted = 0;
                // Trace: the list is [Favorite, Login, Registration, IAmGoing, Finish], the user
                // is logged in and page 3 is selected. Index 2 (Registration) is removed and
                // deleted becomes 1. Index 1 (Login) is removed and deleted becomes 2. Index 3 + 1
                // - 2 = 2 is Finish and is kept, so the pager moves to index 1, which is IAmGoing.
                if (shouldDeleteFragmentFromList(position - 1)) {
                    introFragmentsClasses.remove(position - 1);
                    deleted++;
                }

                // delete login/registration fragments before to avoid showing it
                if (shouldDeleteFragmentFromList(position - 2)) {
                    // Removing at position - 1 first leaves index position - 2 untouched, because
                    // only later entries shift.
                    introFragmentsClasses.remove(position - 2);
                    deleted++;
                }

                // delete login/registration fragment next to avoid showing it; it has moved back
                // by the entries deleted before
                if (shouldDeleteFragmentFromList(position + 1 - deleted)) {
                    introFragmentsClasses.remove(position + 1 - deleted);
                }

                pagerAdapter.notifyDataSetChanged();

                // when we delete a fragment the location of the fragment changes, thus we set the new location
                viewPager.setCurrentItem(position - deleted);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Indexes outside the list return false. Registration always qualifies, while Login qualifies
     * only for a logged-in user.
     */
    private boolean shouldDeleteFragmentFromList(int position) {
        if (position >= 0 && position < introFragmentsClasses.size()) {
            if (introFragmentsClasses.get(position).equals(LoginIntroFragment.class)
                    && LeaApp.getInstance().getAccountManager().isUserLoggedIn()
                    ) {
                return true;
            }
            if (introFragmentsClasses.get(position).equals(RegistrationIntroFragment.class)) {
                return true;
            }
        }
        return false;
    }

    public View getView() {
        return viewPager;
    }

    private void initFragmentList() {
        // The TreeMap sorts pages by ascending "order"; two enabled entries with the same order
        // keep only the last one put.
        Map<Integer, Class> fragmentMap = new TreeMap<>();
        ConfigurationService configurationService = LeaApp.getInstance().getConfigurationService();
        Set<String> keyset = configurationService.getIntroTutorialKeyset();
        Config introTutorialConfig = configurationService.getIntroTutorial();
        for (String key : keyset) {
            Config fragmentEntryConfig = introTutorialConfig.getConfig(key);
            if (fragmentEntryConfig.getBoolean("enabled")) {
                // A key with no matching enum entry gives null here.
                Class fragmentClass = IntroFragment.getFragmentClassByConfigurationName(key);
                fragmentMap.put(fragmentEntryConfig.getInt("order"), fragmentClass);
            }
        }


        // A new list is built, so later removals here do not touch the map.
        introFragmentsClasses = new ArrayList<>(fragmentMap.values());
        for (Class introFragmentClass : introFragmentsClasses) {
            if (introFragmentClass.equals(LoginIntroFragment.class)) {
                if (LeaApp.getInstance().getAccountManager().isUserLoggedIn()) {
                    // Stopping right after the removal avoids continuing a for-each over a list
                    // that has just been changed.
                    introFragmentsClasses.remove(introFragmentClass);
                    break;
                }
            }
        }
    }

}
