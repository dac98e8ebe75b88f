/*
 * Builds receivers by reflection from annotated public methods, registers them with the app's
 * LocalBroadcastManager and remembers them per owner object so they can be unregistered together.
 * processAnnotations scans an owner and registers one receiver per BroadcastReceiver method
 * through registerReceiver, and it calls each BroadcastPreCreateAction method right away.
 * unregisterReceivers later unregisters and forgets everything stored for that owner. The
 * owner-keyed map is the only shared state.
 */
package com.albedor.android.girders.core.ui.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.inject.Singleton;
import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.ui.activity.BroadcastSupportActivity;
import com.albedor.android.girders.core.ui.delegate.BaseActivityDelegate;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Singleton
public class BroadcastReceivers {

    private static final String LOG_TAG = "BroadcastReceivers";

    private Map<Object,List<android.content.BroadcastReceiver>> map = new HashMap<Object, List<android.content.BroadcastReceiver>>();


    public void registerReceiver(Object instance, android.content.BroadcastReceiver receiver, String action) {
        // The list is created on first registration, so one owner can collect any number of
        // receivers; registering the same receiver twice stores it twice.
        if(!map.containsKey(instance)) {
            map.put(instance, new ArrayList());
        }
        map.get(instance).add(receiver);

        IntentFilter filter = new IntentFilter(action);
        LocalBroadcastManager.getInstance(GirdersApp.getInstance()).registerReceiver(receiver, filter);
    }


    /**
     * An owner with no stored list is a no-op apart from the remove below.
     */
    public void unregisterReceivers(Object instance) {
        List<android.content.BroadcastReceiver> list = this.map.get(instance);
        if(list != null) {
            for (android.content.BroadcastReceiver broadcastReceiver : list) {
                LocalBroadcastManager.getInstance(GirdersApp.getInstance()).unregisterReceiver(broadcastReceiver);
            }
        }
        // Dropping the entry means a later processAnnotations on the same object starts from an
        // empty list instead of adding to receivers that are already unregistered.
        this.map.remove(instance);
    }


    public void processAnnotations(final Object instance) {
        List<String> receiverActions = new ArrayList<String>();
        List<String> preCreateActions = new ArrayList<String>();
        // getMethods returns only public methods, inherited ones included. A method carrying both
        // annotations goes through both branches.
        for (final Method m : instance.getClass().getMethods()) {
            BroadcastReceiver broadcastAnnotation = m.getAnnotation(BroadcastReceiver.class);
            BroadcastPreCreateAction preCreateAnnotation = m.getAnnotation(BroadcastPreCreateAction.class);
            if (broadcastAnnotation != null) {
                android.content.BroadcastReceiver receiver = new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            // The annotated method must accept a single Intent argument; a wrong
                            // signature or an exception thrown by the method is logged and
                            // swallowed.
                            m.invoke(instance, intent);
                        } catch (Exception e1) {
                            Log.e(LOG_TAG, "Problem calling method " + m.getName() + " annotated with BroadcastReceiver", e1);
                        }
                    }
                };
                registerReceiver(instance, receiver, broadcastAnnotation.action());
                receiverActions.add(broadcastAnnotation.action());
            }
            if (preCreateAnnotation != null) {
                try {
                    // Called with no arguments, in whatever order getMethods yields; on failure
                    // the action is still recorded as pre-created.
                    m.invoke(instance);
                } catch (Exception e1) {
                    Log.e(LOG_TAG, "Problem calling method " + m.getName() + " annotated with BroadcastPreCreateAction", e1);
                }
                preCreateActions.add(preCreateAnnotation.action());
            }
        }

        // For these owner types every receiver action needs a matching pre-create action, e.g.
        // receivers [A, B] with pre-create [A] throw for B. Receivers registered above stay
        // registered when this throws.
        if (instance instanceof BroadcastSupportActivity || instance instanceof BaseActivityDelegate) {
            for(String s : receiverActions) {
                if (!preCreateActions.contains(s)) {
                    throw new RuntimeException("Annotation BroadcastPreCreateAction is missing for action: " + s);
                }
            }
        }

    }


}
