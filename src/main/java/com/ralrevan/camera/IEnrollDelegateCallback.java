package com.ralrevan.camera;

/**
 * Callback for enrollment completion
 */
interface IEnrollDelegateCallback {
  /**
   * PlainUiBase calls this once the enroll progress animation reaches 100.
   */
  void onAccountCreated();
}
