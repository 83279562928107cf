/*
 * Runs the auth variant of the api controller. When its activity finishes, it makes sure a result
 * exists, then writes one VERIFY analytics entry and flushes the analytics log.
 */
package com.ralrevan.camera;

import android.app.Activity;

import java.util.Map;

class AuthApi extends ApiController {

    AuthApi(Activity act, BaseModelMeta meta) {
        super(act, "auth", meta);
    }

    AuthApi(Activity act, String api, BaseModelMeta meta) {
        super(act, api, meta);
    }

    @Override
    void onActivityFinish(Activity act) {
        // Finishing with no result counts as a cancel. This sets result, which the level choice
        // below reads.
        if (resultIntent == null) {
            setResult(act, Activity.RESULT_CANCELED, "AUTH_CANCELLED", -1);
        }
        // LGS level
        String level = AnalyticsUtils.LGS_LV_INFO;
        // A cancel is logged as a warning, USER_FAKE as an error, and any other result as info.
        if ("AUTH_CANCELLED".equals(result)) {
            level = AnalyticsUtils.LGS_LV_WARN;
        } else if ("USER_FAKE".equals(result)) {
            level = AnalyticsUtils.LGS_LV_ERROR;
        }
        //<<< [Start] LGS
        Map<String, String> props = AnalyticsUtils.log(level, "VERIFY", result);
        // When no user record was found, the raw user id from the intent is logged instead.
        if (userInfo == null) {
            props.put("userId", act.getIntent().getStringExtra("com.ralrevan.EXTRA_ELEMENT_USER_ID"));
        } else {
            props.put("userId", userInfo.userId);
        }
        props.put("modality", meta.modality.name());
        // userId and modality are added after log() returns, and they still reach the flushed file
        // because the returned map is the stored entry.
        AnalyticsUtils.endLog();
        //<<< [End] LGS
    }
}
