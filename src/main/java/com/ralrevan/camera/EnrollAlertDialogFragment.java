package com.ralrevan.camera;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ralrevan.face.R;

/**
 * listener and baseActivity are set before the dialog is shown. A fragment that Android recreates
 * (after a rotation, say) has neither: its activity is the one it is attached to, and No only
 * dismisses the dialog.
 */
public class EnrollAlertDialogFragment extends DialogFragment {
    DialogInterface.OnClickListener listener;
    BaseActivity baseActivity;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (baseActivity == null) {
            baseActivity = (BaseActivity) requireActivity();
        }
        // Yes finishes the activity and abandons enrollment. With a null listener, No only
        // dismisses the dialog.
        return new AlertDialog.Builder(baseActivity, R.style.MyAlertDialog)
                .setMessage(R.string.msg_abort_enrollment)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        baseActivity.finish();
                    }
                })
                .setNegativeButton(R.string.button_no, listener)
                .create();
    }
}
