/*
 * A UI hook with one call that shows or hides a processing view.
 */
package com.ralrevan.camera;

interface IRangeUiDelegate {
    void showProcessingUi(boolean show);
}
