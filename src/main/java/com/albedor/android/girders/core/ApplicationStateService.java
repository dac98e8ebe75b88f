package com.albedor.android.girders.core;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.albedor.android.girders.core.concurrent.dispatch.Dispatch;
import com.albedor.android.girders.core.ui.app.ApplicationState;
import com.albedor.android.girders.core.ui.app.ContextApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 *
 * Service implementation that detects whether an application is in background
 * <br><br>
 * Available operations:
 * <br><br>
 * {@link #executeDelayed(Runnable, Runnable)} method is used to check if the application is sent to background
 *
 */
public class ApplicationStateService extends Service {
    private static final String LOG_TAG = "ApplicationStateService";
    public static final int DEFAULT_WAIT_TIME = 300;

    // single thread executor is used to do the work
    private ListeningExecutorService singleThreadExecutor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
    private List<String> allowedExternalApps = new ArrayList<>();

    /**
     * Empty constructor
     */
    public ApplicationStateService() {
    }

    /**
     * Class for clients to access. The service runs in the same process as
     * its clients.
     */
    public class LocalBinder extends Binder {
        public ApplicationStateService getService() {
            return ApplicationStateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        singleThreadExecutor.shutdown();
        super.onDestroy();
    }

    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();

    private Handler handler = new Handler();

    /**
     * Adds allowed packages, which are detected as the current task, but will not invoke
     * the <code>Runnable</code> in {@link #executeDelayed(Runnable, Runnable)} method.
     *
     * @param packages a list of package names
     */
    public void setAllowedExternalApps(List<String> packages) {
        allowedExternalApps.clear();
        if (packages != null) {
            allowedExternalApps.addAll(packages);
        }
    }

    /**
     * Invokes the provided runnable after {@link #DEFAULT_WAIT_TIME} milliseconds. Depending on
     * whether the application is in background or foreground at that time, one of the runnables is executed.
     *
     * @param onGoingToBackground a <code>Runnable</code> to be invoked when the application
     *                            has just sent to the background, null if you don't want to be notified
     * @param onGoingToForeground a <code>Runnable</code> to be invoked when the application
     *                            has just came to the foreground, null if you don't want to be notified
     */
    public void executeDelayed(final Runnable onGoingToBackground, final Runnable onGoingToForeground) {
        executeDelayed(onGoingToBackground, onGoingToForeground, DEFAULT_WAIT_TIME);
    }

    /**
     * Invokes the provided runnable after delayCheckMillis milliseconds. Depending on
     * whether the application is in background or foreground at that time, one of the runnables is executed.
     *
     * @param onGoingToBackground a <code>Runnable</code> to be invoked when the application
     *                            has just sent to the background, null if you don't want to be notified
     * @param onGoingToForeground a <code>Runnable</code> to be invoked when the application
     *                            has just came to the foreground, null if you don't want to be notified
     * @param delayCheckMillis    number of milliseconds to wait before checking whether
     *                            onGoingToBackground or onGoingToForeground will be called
     */
    public void executeDelayed(final Runnable onGoingToBackground, final Runnable onGoingToForeground, final long delayCheckMillis) {
        // The check runs on a background thread so the sleeps below never block the main thread;
        // singleThreadExecutor runs one check at a time, in call order.
        Dispatch.getGlobalDispatcher().execute(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(delayCheckMillis);
                // Polls every 200 ms for as long as an allowed external app is on top, so handing
                // off to such an app is not treated as going to background.
                while (allowedExternalApps.contains(findPackageOfCurrentTask())) {
                    Thread.sleep(200);
                }
                // The runnables are posted to handler, so they run on the thread that created this
                // service rather than on the executor thread.
                if (isAppInBackground()) {
                    if (onGoingToBackground != null) {
                        handler.post(onGoingToBackground);
                    }
                    // The state is set to TERMINATED whenever the app is found in background, even
                    // when onGoingToBackground is null.
                    GirdersApp.getInstance().setApplicationState(ApplicationState.TERMINATED);
                } else {
                    if (onGoingToForeground != null) {
                        handler.post(onGoingToForeground);
                    }
                }
                return null;
            }
        }, singleThreadExecutor);
    }

    /**
     * Detects whether the current application is in background
     *
     * @return true if the current application is in background, otherwise false
     */
    protected boolean isAppInBackground() {
        ContextApp context = ContextApp.getInstance();
        boolean isSentToBackground = isApplicationSentToBackground(context);
        boolean isScreenOff = DeviceUtils.isScreenOff(context);
        // A screen that is off counts as background even if this app's activity is still on top.
        return isSentToBackground || isScreenOff;
    }

    protected String findPackageOfCurrentTask() {
        final ActivityManager am = (ActivityManager) ContextApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        // Only the topmost task is requested; an empty list yields null, which never matches an
        // allowed package.
        final List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        String packageName = null;
        if (!tasks.isEmpty()) {
            ComponentName componentInfo = tasks.get(0).topActivity;
            packageName = componentInfo.getPackageName();
        }
        return packageName;
    }

    /**
     * Detects whether the current application is in background
     *
     * @return true if the current application is in background, otherwise false
     */
    public static boolean isApplicationSentToBackground(final Context context) {
        try {
            final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            final List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (!tasks.isEmpty()) {
                ComponentName topActivity = tasks.get(0).topActivity;
                // Returns true only when another package owns the top activity; any exception or
                // an empty task list yields false.
                if (!topActivity.getPackageName().equals(context.getPackageName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error checking if app is sent to background", e);
        }
        return false;
    }
}
