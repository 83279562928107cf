/*
 * Runs the gaze controller's data holders one at a time on a background thread, behind a
 * non-cancelable horizontal progress dialog. Each holder is run alone, then passed to
 * DHErrorHandler, and the loop stops at the first holder whose error is not NO_ERROR. The callback
 * runs on the background thread after the loop, before onPostExecute dismisses the dialog on the
 * UI thread.
 */
package com.ralrevan.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ralrevan.face.R;

class UltraGazeVerificationTask extends AsyncTask<Void, Integer, Void> {
   private GazeController ctrl;
   @SuppressLint("StaticFieldLeak")
   private Activity activity;
   private ProgressDialog dialog;
   private Runnable callback;

   UltraGazeVerificationTask(GazeController ctrl, Runnable callback) {
      this.ctrl = ctrl;
      this.activity = this.ctrl.host;
      this.callback = callback;
   }

   protected void onPreExecute() {
      this.dialog = new ProgressDialog(this.activity, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
      this.dialog.setCancelable(false);
      this.dialog.setProgressNumberFormat(null);
      this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      this.dialog.setIndeterminate(false);
      this.dialog.setMessage(this.activity.getString(R.string.processing));
      // The bar's maximum is the holder count. Progress i is published before holder i runs, so
      // for 4 holders the bar reaches 3 while the last one works.
      this.dialog.setMax(((GazeController.DataHolder[]) this.ctrl.dhArray).length);
      this.dialog.show();
   }

   @Override
   protected Void doInBackground(Void... args) {
      for(int i = 0; i < ((GazeController.DataHolder[]) this.ctrl.dhArray).length; ++i) {
         this.publishProgress(i);
         this.ctrl.runDataHolders(new GazeController.DataHolder[]{((GazeController.DataHolder[]) this.ctrl.dhArray)[i]});
         DHErrorHandler.handleErrors(((GazeController.DataHolder[]) this.ctrl.dhArray)[i]);
         // Stops at the first failing holder, so later holders are never run.
         if (((GazeController.DataHolder[]) this.ctrl.dhArray)[i].error != FaceController.Error.NO_ERROR) {
            break;
         }
      }

      // Runs off the UI thread, whether the loop finished or broke early.
      this.callback.run();
      return null;
   }

   @Override
   protected void onProgressUpdate(Integer... progress) {
      FaceController.LOGGER.debug("onProgressUpdate: {}", progress[0]);
      this.dialog.setProgress(progress[0]);
   }

   @Override
   protected void onPostExecute(Void result) {
      this.dialog.dismiss();
   }
}
