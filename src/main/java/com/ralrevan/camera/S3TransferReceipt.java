/*
 * Holds the outcome of one storage transfer: a Result code, an id, optional payload bytes and a
 * free-form tag map. Each of the three is-methods compares the code with a single Result value.
 * The no-argument constructor starts the receipt as STARTED, and id stays -1 until a caller
 * assigns it.
 */
package com.ralrevan.camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

class S3TransferReceipt {
   @NonNull
   Result result;
   int id = -1;
   @Nullable
   byte[] data;
   final Map<String, Object> tags;

   S3TransferReceipt() {
      this(Result.STARTED);
   }

   S3TransferReceipt(@NonNull Result result) {
      this.result = result;
      this.tags = new HashMap();
   }

   boolean isSuccessful() {
      return this.result == Result.SUCCESSFUL;
   }

   boolean isMissing() {
      return this.result == Result.ERROR_MISSING_KEY;
   }

   boolean isTimeout() {
      return this.result == Result.TIMEOUT;
   }

   static enum Result {
      STARTED,
      SUCCESSFUL,
      CANCELED,
      FAILED,
      ERROR_MISSING_BUCKET,
      ERROR_MISSING_KEY,
      ERROR_MISSING_CONTENT_TYPE,
      INVALID_FILE,
      INVALID_CLIENT,
      INVALID_UPLOAD,
      TIMEOUT,
      EXCEPTION,
      KEY_UPDATED,
      KEY_NO_CHANGE,
      EXISTS,
      NOT_AVAILABLE;
   }
}
