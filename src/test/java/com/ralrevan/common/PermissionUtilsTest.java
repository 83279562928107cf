/*
 * Tests PermissionUtils against a Robolectric activity. verifyPermissions returns true only once
 * every given permission is granted and otherwise requests just the missing ones.
 * isShowingSystemAppSettings opens the app's details screen in the system settings only for a
 * denied result carrying the request code of its own request.
 */
package com.ralrevan.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void onlyMissingPermissionsAreRequested() {
        // With nothing granted, both permissions are requested in one request.
        assertFalse(PermissionUtils.verifyPermissions(activity, CAMERA, AUDIO));
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

        // Granting through the application's shadow makes the next request ask only for the one
        // that is still missing.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertFalse(PermissionUtils.isGranted(activity, new String[]{CAMERA, AUDIO}));
        assertFalse(PermissionUtils.verifyPermissions(activity, CAMERA, AUDIO));
        assertArrayEquals(new String[]{AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(AUDIO);
        assertTrue(PermissionUtils.verifyPermissions(activity, CAMERA, AUDIO));
    }

    @Test
    public void aDeniedResultOfItsOwnRequestOpensTheAppSettings() {
        PermissionUtils.verifyPermissions(activity, CAMERA);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] asked = request.requestedPermissions;
        // The shadow records the permission request as a started activity, so it is cleared before
        // checking that nothing else starts.
        shadowOf(activity).clearNextStartedActivities(); // the platform's permission screen
        int denied = PackageManager.PERMISSION_DENIED;
        int granted = PackageManager.PERMISSION_GRANTED;
        // A foreign request code, or a granted result, returns false and starts no activity.
        assertFalse(PermissionUtils.isShowingSystemAppSettings(activity, request.requestCode + 1, asked, new int[]{denied}));
        assertFalse(PermissionUtils.isShowingSystemAppSettings(activity, request.requestCode, asked, new int[]{granted}));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A denial on its own request code starts ACTION_APPLICATION_DETAILS_SETTINGS with a
        // package: URI for this app.
        assertTrue(PermissionUtils.isShowingSystemAppSettings(activity, request.requestCode, asked, new int[]{denied}));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }
}
