/*
 * Default stencil UI for face screens. initUi must run first, because it sets every view and
 * animation that the other methods use. When a face appears, the gradient fades in; when the face
 * leaves, it fades out and the prompt text is restored. Enroll activities also get a progress
 * ring. When progress reaches 100, that ring calls onAccountCreated once its animation ends,
 * unless destroyUi has already cleared the activity.
 */
package com.ralrevan.camera;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;
import com.ralrevan.face_cam.R;

/**
 * View delegate for initializing common views in default UI scheme
 */
abstract class PlainUiBase implements IFaceUiDelegate {

  protected static final Logger LOGGER = LogUtils.getLogger();

  /**
   * True only when the activity implements IEnrollDelegateCallback.
   */
  boolean isEnroll = false;

  TextView stencilText;
  View faceGradient;
  ProgressBar loadingProgressBar;
  /**
   * Created only in enroll mode, so onEnrollProgressUpdated applies only to enroll activities.
   */
  private ProgressBar enrollProgressBar;

  private Animation animFadeIn, animFadeOut;

  BaseCameraActivity activity;

  PlainUiBase(BaseCameraActivity activity) {
    this.activity = activity;
  }

  @Override
  public int getLayoutId() {
    return R.layout.activity_element_camera;
  }

  @Override
  @CallSuper
  public void initUi() {
    activity.includeLayout(R.layout.layout_face_stencil);
    stencilText = activity.findViewById(R.id.stencilText);
    stencilText.setText(R.string.msg_matchFace);

    //for stencil display
    animFadeIn  = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
    animFadeOut = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
    faceGradient = activity.findViewById(R.id.faceGradient);

    loadingProgressBar = activity.findViewById(R.id.loadingProgressBar);
    // Brought to the front so the stencil views added above don't cover it.
    loadingProgressBar.bringToFront();

    isEnroll = (activity instanceof IEnrollDelegateCallback);

    //for ring progress display
    if (isEnroll) {
      activity.includeLayout(R.layout.layout_progress_ring);
      enrollProgressBar = activity.findViewById(R.id.progressBar);
      // A maximum of 100 makes progress a percentage.
      enrollProgressBar.setMax(100);
    }
  }

  @Override
  public void onDetectionBoundReady(@NonNull Rect detectionBounds) {

  }

  @Override
  @CallSuper
  public void destroyUi() {
    // Cleared so a progress animation that ends later finds no activity and doesn't call
    // onAccountCreated.
    activity = null;
  }

  @Override
  @CallSuper
  public void doOnFaceDetected() {
    // Reset so a reused animation plays again from its start.
    animFadeIn.reset();
    faceGradient.setVisibility(View.VISIBLE);
    // Stops a fade-out still running before the fade-in starts.
    faceGradient.clearAnimation();
    faceGradient.startAnimation(animFadeIn);
  }

  @Override
  @CallSuper
  public void doOnFaceMovedAway() {
    animFadeOut.reset();
    faceGradient.clearAnimation();
    faceGradient.startAnimation(animFadeOut);

    // Restores the prompt that PlainUiDefault replaces when a face is detected.
    stencilText.setText(R.string.msg_matchFace);
  }

  @Override
  public void onEnrollProgressUpdated(int enrollProgress) {
    // Animates from the current value to the new one over 300 ms, slowing near the end; for
    // example, a ring at 40 updated to 70 glides up by 30.
    final ObjectAnimator va = ObjectAnimator.ofInt(
        enrollProgressBar, "progress", enrollProgressBar.getProgress(), enrollProgress);
    va.setDuration(300);
    va.setInterpolator(new DecelerateInterpolator());
    va.start();

    // Only a value of 100 or above ends enrollment, once the ring's animation finishes.
    if (enrollProgress >= 100) {
      va.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) { }

        @Override
        public void onAnimationEnd(Animator animator) {
          if (activity != null && activity instanceof IEnrollDelegateCallback) {
            ((IEnrollDelegateCallback) activity).onAccountCreated();
          }
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
      });
    }
  }
}
