/*
 * Runs on the UI thread when a captured frame is rejected as no face or a fake face. It shows the
 * match-face prompt through showRepositionUI, which also turns face detection back on.
 */
package com.ralrevan.camera;

import com.ralrevan.face_cam.R;
import com.selrifen.jcp.generated.scp;

class ElementFaceEnrollActivity$3 implements Runnable {
    final ElementFaceEnrollActivity this$0;

    static {
        scp.initialize();
        __scpClassInit();
    }

    ElementFaceEnrollActivity$3(ElementFaceEnrollActivity activity) {
        this$0 = activity;
    }

    /**
     * Asks the user to match the face again.
     */
    @Override
    public void run() {
        this$0.showRepositionUI(R.string.msg_matchFace);
    }

    static void __scpClassInit() {
    }
}
