package com.ralrevan.camera;

/**
 * One captured image: JPEG bytes and a tag that names it.
 */
public class Capture {

    public String tag;

    public byte[] data;

    public interface CaptureCallback extends FDController.RecognitionCallback {
        void imageCaptured(Capture[] captures, String status);
    }
}
