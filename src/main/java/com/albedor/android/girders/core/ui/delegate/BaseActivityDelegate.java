package com.albedor.android.girders.core.ui.delegate;

import android.app.Activity;
import android.os.Bundle;

import com.google.inject.Inject;
import com.albedor.android.girders.core.ui.activity.ApplicationStateSupportActivity;
import com.albedor.android.girders.core.ui.activity.DelegatesSupportActivity;
import com.albedor.android.girders.core.ui.common.BroadcastReceivers;
import com.albedor.android.girders.core.ui.common.IActivityLifecycle;

/**
 * Activity helper that attaches itself to a DelegatesSupportActivity and holds its broadcast
 * receivers only between resume and pause.
 */
public abstract class BaseActivityDelegate implements IActivityLifecycle {


    @Inject
    private BroadcastReceivers broadcastReceivers;

	private DelegatesSupportActivity activity;
	
	/**
	 * Any other kind of activity, or null, leaves the delegate unregistered and getActivity
	 * returns null.
	 */
	public BaseActivityDelegate(Activity activity) {
		if(activity != null && activity instanceof DelegatesSupportActivity) {
			this.activity = (DelegatesSupportActivity) activity;
			this.activity.registerDelegate(this);
		}
	}

    /**
     * Subclasses overriding this must call super, or no receivers are registered. Pre-create
     * actions run on every resume.
     */
    @Override
    public void activityResume() {
        broadcastReceivers.processAnnotations(this);
    }

    public ApplicationStateSupportActivity getActivity() {
		return activity;
	}

	@Override
	public void activityDestroy() {
		// to be overriden as needed
	}

	@Override
	public void activityCreate(Bundle savedInstanceState) {
		// to be overriden as needed
	}
    

    /**
     * Subclasses overriding this must call super, or receivers leak and duplicate on the next
     * resume.
     */
    @Override
    public void activityPause() {
        broadcastReceivers.unregisterReceivers(this);
    }

    @Override
	public void activityPostCreate(Bundle savedInstanceState) {
		// to be overriden as needed
	}

	@Override
	public void activityPostResume() {
		// to be overriden as needed
	}

	@Override
	public void activityRestart() {
		// to be overriden as needed
	}

	@Override
	public void activityStart() {
		// to be overriden as needed
	}


	@Override
	public void activityStop() {
		// to be overriden as needed
	}
}
