package com.albedor.android.girders.core.ui.common;

import android.os.Bundle;

/**
 * Mirrors the Activity lifecycle so delegates can receive each callback. Each method corresponds
 * to the Activity method named in its tag.
 */
public interface IActivityLifecycle {
	
	/** @see android.app.Activity#onCreate(android.os.Bundle) */
	void activityCreate(Bundle savedInstanceState);
	
	/** @see android.app.Activity#onPostCreate(android.os.Bundle) */
	void activityPostCreate(Bundle savedInstanceState);
	
	/** @see android.app.Activity#onStart() */
	void activityStart();
	
	/** @see android.app.Activity#onResume() */
	void activityResume();
	
	/** @see android.app.Activity#onPostResume() */
	void activityPostResume();
	
	/** @see android.app.Activity#onPause() */
	void activityPause();
	
	/** @see android.app.Activity#onStop() */
	void activityStop();
	
	/** @see android.app.Activity#onRestart() */
	void activityRestart();
	
	/** @see android.app.Activity#onDestroy() */
	void activityDestroy();
}
