package com.ralrevan.camera;

import android.app.Activity;
import android.content.Intent;

import com.ralrevan.common.log.Logger;
import com.ralrevan.common.text.ComTextUtils;
import com.selrifen.jcp.generated.scp;

class ApiController {

    static Logger LOGGER;
    final String api;
    final BaseModelMeta meta;
    final UserInfo userInfo;
    Intent resultIntent;
    String result;
    private int messageResId;

    static {
        scp.initialize();
        __scpClassInit();
    }

    ApiController(Activity act, String api, BaseModelMeta type) {
        this.api = api;
        this.meta = type;
        String userId = act.getIntent().getStringExtra("com.ralrevan.EXTRA_ELEMENT_USER_ID");
        String userAppId = act.getIntent().getStringExtra("com.ralrevan.EXTRA_USER_APP_ID");
        // A missing or blank app id falls back to the host package name and is written back to the
        // intent, so later reads of the extra get the same value.
        if (ComTextUtils.isEmptyOrWhitespace(userAppId)) {
            userAppId = act.getPackageName();
            act.getIntent().putExtra("com.ralrevan.EXTRA_USER_APP_ID", userAppId);
        }
        userInfo = ProviderUtil.getUser(act.getBaseContext(), userId, userAppId);
        // These checks run only after userInfo is assigned, in this order.
        checkIds(act);
        checkApiSupport();
        checkAction(act);
    }

    private native void checkIds(Activity act);

    private native void checkApiSupport();

    private native void checkAction(Activity act);

    native void setResult(Activity act, int code, String msg, int errorCode);

    native void onActivityResume(Activity activity);

    native void onActivityFinish(Activity activity);

    static native void __scpClassInit();
}
