/*
 * Drives ElementFaceSDK start-up under Robolectric with a test WorkManager. initSDK fills
 * CameraInternal's app and device fields, registers the face model meta and loads it off the
 * calling thread; getLocation serves a fix only while its accuracy is good enough; the stop of an
 * ElementFaceDetectActivity subclass enqueues MasterWorker's periodic work, which a later
 * activity's setup cancels. setUp clears the ElementSDK singleton by reflection so each test can
 * call initSDK on a fresh application.
 */
package com.ralrevan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.gms.location.LocationResult;
import com.ralrevan.common.PrefsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartSdkTest {

    /** An app's detect screen. */
    public static class DetectActivity extends ElementFaceDetectActivity {
        /**
         * Left empty because these tests need only the activity's lifecycle, not its captures.
         */
        @Override
        public void onImageCaptured(@Nullable Capture[] img, @NonNull String status) {
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The test WorkManager has to be installed before any code here calls
        // WorkManager.getInstance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // ElementSDK is once per process; each test starts the SDK on its own application.
        ReflectionHelpers.setStaticField(ElementSDK.class, "elementSDK", null);
    }

    @Test
    public void initSdkSetsDeviceAndAppRefusesEakAndLoadsFace() throws Exception {
        // The package info is edited before initSDK so that it reads version 3.1 and the EAK
        // metadata entry.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "3.1";
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString(CameraInternal.ELEMENT_EAK, "an app's EAK");

        ElementFaceSDK.initSDK(app);

        assertEquals(app.getPackageName(), CameraInternal.APP_ID);
        assertEquals("3.1", CameraInternal.APP_VERSION);
        assertEquals(Build.MODEL, CameraInternal.DEVICE_MODEL);
        assertEquals(Build.MANUFACTURER, CameraInternal.MANUFACTURER);
        assertEquals(Build.VERSION.RELEASE, CameraInternal.ANDROID_OS_VERSION);
        assertEquals(CameraInternal.getUniqueDeviceId(), CameraInternal.DEVICE_ID);
        // Even with an EAK in the manifest metadata, MAIN_EAK stays null and no API URL is set.
        assertNull(CameraInternal.MAIN_EAK);
        assertNull(CameraInternal.getApiUrl());
        assertSame(ElementFaceSDK.sFaceMeta, CameraInternal.META_MAP.get("face"));
        // The face meta loads on another thread, so this polls isReady every 20 ms for up to 10
        // seconds before asserting.
        for (long end = SystemClock.uptimeMillis() + 10000; !ElementFaceSDK.sFaceMeta.isReady
                && SystemClock.uptimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue(ElementFaceSDK.sFaceMeta.isReady);

        // The app id starts with com.ralrevan, so initSDK turned debug mode on.
        PrefsManager prefs = PrefsManager.getInstance(app);
        assertTrue(prefs.getBooleanValue(ElementFaceSDK.PREFS_KEY_DEBUG_MODE, false));
        // enableDebugMode writes false under the same key; the default of true in the read below
        // proves that a false was stored.
        ElementFaceSDK.enableDebugMode(app, false);
        assertFalse(prefs.getBooleanValue(ElementFaceSDK.PREFS_KEY_DEBUG_MODE, true));
    }

    @Test
    public void getLocationReturnsGoodFixElseNa() {
        ElementFaceSDK.initSDK(app);
        // The private locationManager is fetched by reflection so fixes can be fed to it directly
        // without a real location provider.
        LocationManager locationManager = ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(ElementSDK.class, "elementSDK"), "locationManager");
        // Before any fix arrives, getLocation returns a placeholder whose provider is "N/A".
        assertEquals("N/A", ElementSDK.getLocation().getProvider());

        Location good = fix(40.0, 120);
        // A fix with 120 m accuracy is accepted and returned as the same object.
        locationManager.onLocationResult(LocationResult.create(Collections.singletonList(good)));
        assertSame(good, ElementSDK.getLocation());

        // A later fix with 251 m accuracy replaces it and sends getLocation back to the
        // placeholder, so the accuracy cut-off lies between 120 and 251.
        locationManager.onLocationChanged(fix(41.0, 251));
        assertEquals("N/A", ElementSDK.getLocation().getProvider());
    }

    @Test
    public void cameraActivityCancelsThenDispatchesMasterWork() throws Exception {
        ElementFaceSDK.initSDK(app);
        // setup runs the activity through create, start and resume; pause and stop then leave
        // exactly one enqueued master work item.
        ActivityController<DetectActivity> first = Robolectric.buildActivity(DetectActivity.class).setup();
        first.pause().stop();
        List<WorkInfo> infos = masterWork();
        assertEquals(1, infos.size());
        assertEquals(WorkInfo.State.ENQUEUED, infos.get(0).getState());

        // A second activity's setup cancels the pending item and MasterWorker reports inactive
        // until its stop enqueues a new one, so two records exist: one cancelled and one enqueued.
        ActivityController<DetectActivity> second = Robolectric.buildActivity(DetectActivity.class).setup();
        assertEquals(WorkInfo.State.CANCELLED, masterWork().get(0).getState());
        assertFalse(MasterWorker.isActive());
        second.pause().stop();
        assertTrue(MasterWorker.isActive());
        assertEquals(2, masterWork().size());

        // A run of the master hands the dashboard sync, then the cloud upload, to WorkManager.
        WorkInfo active = null;
        // The cancelled record stays in the list, so the enqueued one is picked by its state.
        for (WorkInfo info : masterWork()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) active = info;
        }
        // Marking constraints and the period delay as met lets the test WorkManager run the master
        // once.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(active.getId());
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(active.getId());
        List<WorkInfo> dashboard = WorkManager.getInstance(app).getWorkInfosByTag(DashboardWorker.class.getName()).get();
        List<WorkInfo> cloud = WorkManager.getInstance(app).getWorkInfosByTag(CloudWorker.class.getName()).get();
        assertEquals(WorkInfo.State.ENQUEUED, dashboard.get(0).getState());
        // The cloud work waits behind the dashboard work, and it carries the master's tag as well
        // as its own.
        assertEquals(WorkInfo.State.BLOCKED, cloud.get(0).getState());
        assertTrue(cloud.get(0).getTags().contains(MasterWorker.getWorkTag()));
    }

    private List<WorkInfo> masterWork() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag(MasterWorker.getWorkTag()).get();
    }

    /**
     * Only latitude and accuracy vary between calls; the provider is "fused", the longitude is
     * fixed and the time is now.
     */
    private static Location fix(double latitude, float accuracy) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(-74.0);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
