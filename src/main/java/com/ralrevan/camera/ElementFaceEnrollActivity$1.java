/*
 * Handles the "No" button of the abort-enrolment dialog that the back key opens. It only dismisses
 * the dialog, so the activity stays open and capture goes on.
 */
package com.ralrevan.camera;

import android.content.DialogInterface;

import com.selrifen.jcp.generated.scp;

class ElementFaceEnrollActivity$1 implements DialogInterface.OnClickListener {
    final ElementFaceEnrollActivity this$0;

    static {
        scp.initialize();
        __scpClassInit();
    }

    ElementFaceEnrollActivity$1(ElementFaceEnrollActivity activity) {
        this$0 = activity;
    }

    /**
     * "No" keeps the enrolment going.
     */
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    static void __scpClassInit() {
    }
}
