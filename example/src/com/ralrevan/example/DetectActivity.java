package com.ralrevan.example;

import com.ralrevan.camera.Capture;
import com.ralrevan.camera.ElementFaceDetectActivity;

/**
 * Prints each face the SDK detects and closes.
 */
public class DetectActivity extends ElementFaceDetectActivity {
    @Override
    public void onImageCaptured(Capture[] img, String status) {
        ExampleRun.printCaptures("detect", img, status);
        finish();
    }
}
