/*
 * Process-wide singleton that starts CameraInternal and a LocationManager, and tracks activity
 * lifecycle once it is registered with the Application. Started activities are kept in a set and
 * resumed ones in a counter, both guarded by activitiesLock. Starting a camera activity cancels
 * MasterWorker; stopping a camera activity, or the last started activity, dispatches it. The
 * static getters read from the single instance, so initialize must run before them.
 */
package com.ralrevan.camera;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;

import java.util.HashSet;
import java.util.Set;

class ElementSDK implements Application.ActivityLifecycleCallbacks {

    /**
     * Created once by initialize; the static getters throw NullPointerException if they are called
     * before that.
     */
    private static ElementSDK elementSDK;

    private final LocationManager locationManager;

    /**
     * Activities between onActivityStarted and onActivityStopped. Being a HashSet, a repeated
     * start adds nothing.
     */
    private final Set<Activity> startedActivities = new HashSet<>();

    /**
     * Resumes minus pauses; zero means no activity is in the foreground.
     */
    private int foregroundActivityCount;

    private final Object activitiesLock = new Object();

    static final Logger LOGGER = LogUtils.getLogger();

    private ElementSDK(Context applicationContext) {
        CameraInternal.init(applicationContext);
        locationManager = new LocationManager(applicationContext);
        // Location updates begin at construction and are restarted on every resume.
        locationManager.startUpdate();
    }

    static synchronized void initialize(Context applicationContext) {
        // Later calls keep the first instance and its context.
        if (elementSDK == null) {
            elementSDK = new ElementSDK(applicationContext);
        }
        // Only an Application context registers the lifecycle callbacks; with any other context
        // none of the tracking below runs.
        if (applicationContext instanceof Application) {
            ((Application) applicationContext).registerActivityLifecycleCallbacks(elementSDK);
        }
    }

    public final void onActivityCreated(Activity activity, Bundle bundle) {
        synchronized (activitiesLock) {
            LOGGER.info("on_create", activity.getClass().getName());
            // onCreate comes before onStart, so an empty started set here marks the app's first
            // activity.
            if(startedActivities.size() == 0) {
                LOGGER.info("app started");
            }

        }
    }

    public final void onActivityDestroyed(Activity activity) {
        synchronized (activitiesLock) {
            LOGGER.info("on_destroyed", activity.getClass().getName());
            // An empty started set when an activity is destroyed is logged as the app exiting.
            if(startedActivities.size() == 0) {
                LOGGER.info("app exited");
            }
        }
    }

    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    public final void onActivityStarted(Activity activity) {
        synchronized (activitiesLock) {
            LOGGER.info("on_started", activity.getClass().getName());
            startedActivities.add(activity);
            LOGGER.debug("onActivityStarted, size: {}", startedActivities.size());
            // A camera activity reaching the started state cancels pending MasterWorker work.
            if (activity instanceof BaseCameraActivity) {
                MasterWorker.cancel();
            }
        }
    }

    public final void onActivityStopped(Activity activity) {
        synchronized (activitiesLock) {
            LOGGER.info("on_stopped", activity.getClass().getName());
            startedActivities.remove(activity);
            LOGGER.debug("onActivityStopped, size: {}", startedActivities.size());
            // Work is dispatched when a camera activity stops, or when no started activity
            // remains, for example after the app moves to the background.
            if(activity instanceof BaseCameraActivity || startedActivities.isEmpty()) {
                MasterWorker.dispatch();
            }
        }
    }

    public final void onActivityResumed(Activity activity) {
        synchronized (activitiesLock) {
            LOGGER.info("on_resumed", activity.getClass().getName());
            foregroundActivityCount++;
            LOGGER.debug("onActivityResumed, count: {}", foregroundActivityCount);
            // Updates restart on every resume; nothing in this class stops them on pause.
            locationManager.startUpdate();
        }
    }

    public final void onActivityPaused(Activity activity) {
        synchronized (activitiesLock) {
            LOGGER.info("on_paused", activity.getClass().getName());
            // Paired with onActivityResumed; isAppBackgrounded reads this count.
            foregroundActivityCount--;
            LOGGER.debug("onActivityPaused, count: {}", foregroundActivityCount);
        }
    }

    @Nullable
    static Location getLocation(long diff) {

        return elementSDK.locationManager.getLocation(diff);
    }

    @NonNull
    public static Location getLocation() {
        return elementSDK.locationManager.getLocation();
    }

    static boolean isAppBackgrounded() {
        // True once every resume has a matching pause: resume, resume, pause, pause gives 0.
        return elementSDK.foregroundActivityCount == 0;
    }
}
