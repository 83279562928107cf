/*
 * Shared activity helpers for the camera screens. After creation it installs the layout's toolbar
 * as the action bar, if there is one, and maps the up button to back navigation. It runs delayed
 * tasks on the main thread through one Handler that it creates on first use. It also reports
 * screen size, hides the soft keyboard, builds locale-overridden contexts and shows toasts from
 * any thread.
 */
package com.ralrevan.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;
import com.ralrevan.face_cam.R;

import java.util.Locale;

/**
 * BaseActivity implements base camera activity features.
 */

public class BaseActivity extends AppCompatActivity {
    protected static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Null until the first handle() call creates it; every later delayed runnable reuses the same
     * main-looper Handler.
     */
    protected Handler handler;

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate, so the content view is set by now; layouts without
        // R.id.my_toolbar simply get no support action bar.
        if (findViewById(R.id.my_toolbar)!=null) {
            LOGGER.debug("found toolbar");
            setSupportActionBar(findViewById(R.id.my_toolbar));
        }
    }

    /**
     * Because the Handler is bound to the main looper, the runnable runs on the UI thread
     * whichever thread calls this.
     */
    protected void handle(final long delayMillis, Runnable runnable) {
        if (handler == null) {
            handler = new Handler(getMainLooper());
        }
        handler.postDelayed(runnable, delayMillis);
    }

    /**
     * Only the up/home item is consumed, and it behaves like back; every other item returns false
     * so it is handled elsewhere.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the size of the default display.
     *
     * @return Point (.x = width, .y = height)
     */
    protected Point getScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point(0, 0);
        display.getSize(size);
        return size;
    }

    /**
     * Does nothing when no support action bar was installed, for example when the layout has no
     * toolbar.
     */
    protected void enableActionBarHome(boolean mode) {
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(mode);
            actionBar.setHomeButtonEnabled(mode);
        }
    }

    public void hideSoftKeyboard(View view) {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputManager != null) {
            IBinder windowToken = view.getWindowToken();
            inputManager.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    @Override
    public boolean isFinishing() {
        // Never report finishing when running on the Robolectric mock device (detected through "Build.MODEL").
        return isRoboDevice() ? false : super.isFinishing();
    }

    static boolean isRoboDevice() {
        return "MOCK_MODEL".equals(Build.MODEL);
    }

    /**
     * Sets the locale based on the chosen language in a device agnostic way
     *
     * @param context  the base context
     * @param language language code
     * @return context with the Locale set
     */
    public static Context setNewLocale(Context context, String language) {
        // Locale.setDefault changes the process-wide default locale, not just the returned
        // context, so string formatting everywhere follows it.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config;

        Resources res = context.getResources();
        config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        // The original context's resources stay unchanged; only the new context created from the
        // copied configuration uses the locale.
        return context.createConfigurationContext(config);
    }

    public void toastMessage(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Duration depends on message length: a 20-character message gets LENGTH_SHORT,
                // while 32 characters or more, say 40, gets LENGTH_LONG.
                Toast.makeText(BaseActivity.this, msg, msg.length() < 32 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
                LOGGER.debug("toastMessage: {}", msg);
            }
        });
    }


    /**
     * Resolves the string resource, then delegates, so the toast is likewise posted to the UI
     * thread.
     */
    public final void toastMessage(int id) {
        toastMessage(getString(id));
    }

}
