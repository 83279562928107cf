package com.ralrevan.example;

import android.app.Application;

import com.ralrevan.camera.ElementFaceSDK;

/**
 * The host app: it starts the SDK once, as every app that embeds it does.
 */
public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ElementFaceSDK.initSDK(this);
    }
}
