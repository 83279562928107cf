package com.ralrevan.camera;

import android.app.Activity;
import android.content.Intent;

import com.ralrevan.common.log.LogUtils;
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

    ApiController(Activity act, String api, BaseModelMeta meta) {
        this.api = api;
        this.meta = meta;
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

    /**
     * The licence comes first: without a decoded EAK no app is authorized. Auth and enroll then
     * need the user the intent names.
     */
    private void checkIds(Activity act) {
        if (CameraInternal.MAIN_EAK == null) {
            LOGGER.error("no licence for {}", act.getPackageName());
            setResult(act, Activity.RESULT_CANCELED, BaseCameraActivity.UNAUTHORIZED_APP_ID, -1);
            return;
        }
        if ((BaseCameraActivity.API_AUTH.equals(api) || BaseCameraActivity.API_ENROLL.equals(api))
                && userInfo == null) {
            setResult(act, Activity.RESULT_CANCELED, BaseCameraActivity.USER_NOT_FOUND, -1);
        }
    }

    /**
     * Records UNSUPPORTED_API / UNSUPPORTED_MODALITY in result; checkAction hands it to the
     * activity.
     */
    private void checkApiSupport() {
        if (result != null) {
            return;
        }
        if (!BaseCameraActivity.API_AUTH.equals(api) && !BaseCameraActivity.API_ENROLL.equals(api)
                && !BaseCameraActivity.API_CAPTURE.equals(api)) {
            result = BaseCameraActivity.UNSUPPORTED_API;
        } else if (meta == null || !CameraInternal.isFlagOn(
                CameraInternal.MAIN_EAK.getString(CameraInternal.KEY_MODALITIES), meta.modality.name())) {
            result = BaseCameraActivity.UNSUPPORTED_MODALITY;
        }
    }

    /**
     * Auth needs the user's features of this modality, in the current version.
     */
    private void checkAction(Activity act) {
        if (resultIntent != null) {
            return;
        }
        if (result != null) {
            setResult(act, Activity.RESULT_CANCELED, result, -1);
            return;
        }
        if (!BaseCameraActivity.API_AUTH.equals(api)) {
            return;
        }
        EnrollStatus status = ProviderUtil.getEnrollStatus(act.getBaseContext(), userInfo.userId, meta);
        switch (ApiController$1.$SwitchMap$com$element$camera$EnrollStatus[status.ordinal()]) {
            case 1: // ENROLLED
                break;
            case 3: // OUTDATED
                setResult(act, Activity.RESULT_CANCELED, BaseCameraActivity.USER_FEATURE_VERSION_MISMATCHED, -1);
                break;
            default: // NOT_ENROLLED, OMITTED
                setResult(act, Activity.RESULT_CANCELED, BaseCameraActivity.USER_NOT_ENROLLED, -1);
                break;
        }
    }

    /**
     * The result intent carries msg under EXTRA_RESULTS, with the user and app ids of the request.
     */
    void setResult(Activity act, int code, String msg, int errorCode) {
        LOGGER.debug("result {} {}", msg, errorCode);
        result = msg;
        resultIntent = new Intent();
        resultIntent.putExtra(BaseCameraActivity.EXTRA_RESULTS, msg);
        resultIntent.putExtra(BaseCameraActivity.EXTRA_ELEMENT_USER_ID,
                act.getIntent().getStringExtra(BaseCameraActivity.EXTRA_ELEMENT_USER_ID));
        resultIntent.putExtra(BaseCameraActivity.EXTRA_USER_APP_ID,
                act.getIntent().getStringExtra(BaseCameraActivity.EXTRA_USER_APP_ID));
        act.setResult(code, resultIntent);
    }

    /**
     * A result set by the checks at construction ends the activity as soon as it resumes.
     */
    void onActivityResume(Activity activity) {
        if (resultIntent != null) {
            activity.finish();
        }
    }

    /**
     * Finishing with no result counts as a cancel of the api.
     */
    void onActivityFinish(Activity activity) {
        if (resultIntent == null) {
            setResult(activity, Activity.RESULT_CANCELED, BaseCameraActivity.API_ENROLL.equals(api)
                    ? BaseCameraActivity.ENROLL_CANCELLED : BaseCameraActivity.AUTH_CANCELLED, -1);
        }
    }

    static void __scpClassInit() {
        LOGGER = LogUtils.getLogger();
    }
}
