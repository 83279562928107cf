package com.ralrevan.example;

import com.ralrevan.camera.Capture;
import com.ralrevan.camera.ElementFaceCaptureActivity;

/**
 * Prints the faces the SDK captures and closes.
 */
public class CaptureActivity extends ElementFaceCaptureActivity {
    @Override
    public void onImageCaptured(Capture[] captures, String captureStatus) {
        ExampleRun.printCaptures("capture", captures, captureStatus);
        finish();
    }
}
