package com.ralrevan.camera;

import androidx.annotation.NonNull;

/**
 * View delegate for initializing common views in original UI scheme
 */
interface IOriginalUiDelegate extends IFaceUiDelegate {

  interface Callback {
    void capture();
  }

  void setCallback(@NonNull Callback callback);

}
