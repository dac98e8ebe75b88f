/*
 * Forwards each lifecycle callback to the registered delegates in registration order. For
 * post-create the delegates run before the superclass chain; for every other callback they run
 * after it, so on resume they see the state and current activity already set by
 * ApplicationStateSupportActivity. On destroy each delegate is notified and then unregistered.
 */
package com.albedor.android.girders.core.ui.activity;

import android.os.Bundle;

import com.albedor.android.girders.core.ui.delegate.BaseActivityDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides support for delegates.
 */
public class DelegatesSupportActivity extends BroadcastSupportActivity {

    /**
     * Duplicates are allowed: a delegate registered twice is called twice per callback, and
     * unregisterDelegate removes only its first occurrence. A delegate must not register or
     * unregister delegates from inside a callback, because changing the list while it is iterated
     * throws ConcurrentModificationException.
     */
    private List<BaseActivityDelegate> delegates = new ArrayList<BaseActivityDelegate>();

    @Override
    public void activityPostCreate(Bundle savedInstanceState) {
        for (BaseActivityDelegate delegate : delegates) {
            delegate.activityPostCreate(savedInstanceState);
        }
        super.activityPostCreate(savedInstanceState);
    }

    @Override
    public void activityResume() {
        // The superclass may call finish() while the app is shutting down, but the delegates'
        // resume still runs afterwards. An exception from one delegate skips the remaining ones
        // and is caught by the ExceptionSafeActivity wrapper.
        super.activityResume();
        for (BaseActivityDelegate delegate : delegates) {
            delegate.activityResume();
        }
    }

    @Override
    public void activityCreate(Bundle savedInstanceState) {
        super.activityCreate(savedInstanceState);
        for (BaseActivityDelegate delegate : delegates) {
            delegate.activityCreate(savedInstanceState);
        }
    }

    @Override
    public void activityDestroy() {
        super.activityDestroy();
        for (BaseActivityDelegate delegate : delegates) {
            delegate.activityDestroy();
        }
        // The loop runs over a copy because unregisterDelegate removes entries from delegates, and
        // removing from a list during a for-each over that same list would throw.
        List<BaseActivityDelegate> tempList = new ArrayList<BaseActivityDelegate>(delegates);
        for (BaseActivityDelegate delegate : tempList) {
            unregisterDelegate(delegate);
        }
    }

    @Override
    public void activityPause() {
        super.activityPause();
        for (BaseActivityDelegate delegate : delegates) {
            delegate.activityPause();
        }
    }

    @Override
    public void activityPostResume() {
        super.activityPostResume();
        for (BaseActivityDelegate delegate : delegates) {
            delegate.activityPostResume();
        }
    }

    @Override
    public void activityRestart() {
        super.activityRestart();
        for (BaseActivityDelegate delegate : delegates) {
            delegate.activityRestart();
        }
    }

    @Override
    public void activityStart() {
        super.activityStart();
        for (BaseActivityDelegate delegate : delegates) {
            delegate.activityStart();
        }
    }

    @Override
    public void activityStop() {
        super.activityStop();
        for (BaseActivityDelegate delegate : delegates) {
            delegate.activityStop();
        }
    }

    /**
     * Registers a delegate.
     *
     * @param delegate the delegate
     */
    public void registerDelegate(final BaseActivityDelegate delegate) {
        delegates.add(delegate);
    }

    /**
     * Unregisters a delegate.
     *
     * @param delegate the delegate
     */
    public void unregisterDelegate(final BaseActivityDelegate delegate) {
        delegates.remove(delegate);
    }

}
