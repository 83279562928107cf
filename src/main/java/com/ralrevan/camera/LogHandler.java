/*
 * Sends log calls to android.util.Log. Verbose and debug calls return early because DEV_LOGS is
 * false. Info and warning drop the caller's tag for the fixed ElementFaceSDK tag, while error and
 * log keep it, and log appends the exception's stack trace to the message.
 */
package com.ralrevan.camera;

import android.util.Log;

import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;

/**
 * A simple log handler that writes to the default Android logger.
 */
public class LogHandler implements Logger.IHandler {

    private static final boolean DEV_LOGS = false;

    private static final String I_TAG = "ElementFaceSDK";

    @Override
    public void v(String tag, String msg) {
        if (!DEV_LOGS) {
            return;
        }
        // If Log.v throws, the failure is logged at error level under the fixed tag.
        try {
            Log.v(tag, msg);
        }
        catch (Exception e) {
            Log.e(I_TAG, e.getMessage(), e);
        }
    }


    @Override
    public void d(String tag, String msg) {
        if (!DEV_LOGS) {
            return;
        }
        try {
            Log.d(tag, msg);
        }
        catch (Exception e) {
            Log.e(I_TAG, e.getMessage(), e);
        }
    }

    @Override
    public void i(String tag, String msg) {
        Log.i(I_TAG, msg);
    }

    @Override
    public void w(String tag, String msg) {
        Log.w(I_TAG, msg);
    }

    @Override
    public void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    @Override
    public void log(String tag, String msg, Exception e) {
        // The trace comes from LogUtils.getStackTrace and follows the message after a newline.
        msg = msg + "\n" + LogUtils.getStackTrace(e);
        Log.e(tag, msg);
    }
}
