/*
 * Checks runtime permissions, asks the system for any still missing, and reacts to the answer.
 * verifyPermissions returns true at once when every permission is already held. Otherwise it
 * requests the rest under a fixed request code and returns false. The activity's permission result
 * callback should then pass its arguments to isShowingSystemAppSettings, which opens this app's
 * system settings page if any answer for that code was a denial. On devices below API 23 all
 * permissions count as granted.
 */
package com.ralrevan.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;

import java.util.Arrays;
import java.util.HashSet;

public class PermissionUtils {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Request code shared with isShowingSystemAppSettings, which ignores results that carry any
     * other code.
     */
    private static final int MY_PERMISSIONS_REQUEST = 4113;

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean verifyPermissions(Activity activity, String... params) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        HashSet<String> allGrented = new HashSet<>();
        HashSet<String> needAsk = new HashSet<>();
        // The set drops duplicate names, so each permission is checked and requested once, in no
        // fixed order.
        needAsk.addAll(Arrays.asList(params));
        Context context = activity.getBaseContext();
        for (String p : needAsk) {
            if (isGranted(context, p)) {
                allGrented.add(p);
            }
        }
        // Removing after the loop rather than inside it avoids changing the set while iterating
        // over it.
        needAsk.removeAll(allGrented);

        if (needAsk.size() == 0) {
            return true;
        } else {
            String[] toRequest = new String[needAsk.size()];
            needAsk.toArray(toRequest);
            // The request is asynchronous; the false return means the answer arrives later in the
            // result callback.
            ActivityCompat.requestPermissions(activity, toRequest, MY_PERMISSIONS_REQUEST);
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isShowingSystemAppSettings(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;

        if (requestCode == MY_PERMISSIONS_REQUEST) {
            // An empty result array, as when the request is interrupted, opens nothing and returns
            // false.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent.setData(uri);
                    activity.startActivity(intent);
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isGranted(Context context, String permission) {
        if (context == null) {
            LOGGER.debug("!!NO context");
            // A null context counts as granted.
            return true;
        }
        // Below API 23 the check is skipped and the permission counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            LOGGER.debug("!!NO {}", permission);
            return false;
        } else LOGGER.debug("!!YES {}", permission);
        return true;
    }

    public static boolean isGranted(Context context, String[] permissions) {
        // An empty array counts as granted; stops at the first missing permission.
        for (String permission : permissions) {
            if (!isGranted(context, permission)) return false;
        }
        return true;
    }
}
