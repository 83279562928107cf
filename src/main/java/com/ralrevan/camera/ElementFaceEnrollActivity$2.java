/*
 * Runs on the UI thread after each accepted enrolment photo. It reads the photo count from the
 * activity's EnrollApi and passes a percentage to the UI delegate's progress ring.
 */
package com.ralrevan.camera;

import com.selrifen.jcp.generated.scp;

class ElementFaceEnrollActivity$2 implements Runnable {
    final ElementFaceEnrollActivity this$0;

    static {
        scp.initialize();
        __scpClassInit();
    }

    ElementFaceEnrollActivity$2(ElementFaceEnrollActivity activity) {
        this$0 = activity;
    }

    /**
     * Moves the progress ring to the share of photos taken.
     */
    @Override
    public void run() {
        EnrollApi enrollApi = ElementFaceEnrollActivity.access$000(this$0);
        // Multiplying before dividing keeps integer precision: 3 of 5 photos gives 300 / 5 = 60,
        // while dividing first would give 0 until the last photo.
        this$0.uiDelegate.onEnrollProgressUpdated(enrollApi.getCount() * 100 / enrollApi.getMaxEnrollmentImages());
    }

    static void __scpClassInit() {
    }
}
