/*
 * Maps each intro page's configuration key to the fragment class that displays it, for
 * IntroComponent to look up while building the page list.
 */
package com.albedor.liveeventapp.android.feature.intro;

public enum IntroFragment {

    FAVORITE(FavoriteIntroFragment.class, "favorite"),
    ACTIONBAR(ActionbarIntroFragment.class, "actionbar"),
    LOGIN(LoginIntroFragment.class, "login"),
    I_AM_GOING(IAmGoingIntroFragment.class, "iAmGoing"),
    REGISTRATION(RegistrationIntroFragment.class, "registration"),
    FINISH(FinishIntroFragment.class, "finish");

    private Class fragmentClass;
    private String configurationName;

    IntroFragment(Class fragmentClass, String configurationName) {
        this.fragmentClass = fragmentClass;
        this.configurationName = configurationName;
    }

    /**
     * A linear scan with exact, case-sensitive matching; an unknown name returns null rather than
     * throwing.
     */
    public static Class getFragmentClassByConfigurationName(String configurationName) {
        for (IntroFragment fragment: values()) {
            if (fragment.configurationName.equals(configurationName)) {
                return fragment.fragmentClass;
            }
        }
        return null;
    }

}
