/*
 * Shows the range-check screen. When a face is detected, it animates a ring progress bar to half,
 * shrinks the face gradient and three gap rings to different sizes, and replaces the stencil text
 * with a prompt to move the camera. showProcessingUi then either fills the ring and turns the
 * prompt green, when another step follows, or hides the ring. initUi must run first, so that the
 * ring layout exists for the findViewById calls.
 */
package com.ralrevan.camera;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrevan.face.R;

class PlainUiRange extends PlainUiBase implements IRangeUiDelegate {
    PlainUiRange(BaseFaceActivity activity) {
        super(activity);
    }

    @Override
    public void initUi() {
        super.initUi();
        // Adds the ring layout whose views the two later methods look up by id.
        activity.includeLayout(R.layout.layout_range_ring);
    }

    @Override
    public void doOnFaceDetected() {
        super.doOnFaceDetected();
        activity.findViewById(R.id.rangeRingContainer).setVisibility(View.VISIBLE);
        // start progress to 50
        ProgressBar bar = activity.findViewById(R.id.rangeRing);
        // Fills from 0 to 50 in 200 ms after a 400 ms delay. showProcessingUi animates the second
        // half.
        ObjectAnimator progressAnim = ObjectAnimator.ofInt(bar, "progress", 0, 50);
        progressAnim.setStartDelay(400);
        progressAnim.setDuration(200);
        progressAnim.setInterpolator(new DecelerateInterpolator());
        progressAnim.start();

        // start the 4 round shrink animations
        View faceGap = activity.findViewById(R.id.faceGapStuffing);
        View faceGap2 = activity.findViewById(R.id.faceGapStuffing2);
        View faceGap3 = activity.findViewById(R.id.faceGapStuffing3);
        View faceGap4 = activity.findViewById(R.id.faceGapStuffing4);

        // Each ring has its own end scale, the innermost being the smallest: the gradient ends at
        // 52% and the gap rings at 65%, 75% and 85%, all scaling about their centres.
        float scaleMin = 0.52f;
        float scale2Min = 0.65f;
        float scale3Min = 0.75f;
        float scale4Min = 0.85f;
        // All four animations start 800 ms in and last 1200 ms, so they end together at 2000 ms.
        // fillAfter keeps the shrunk size afterwards.
        long offset = 800;
        long duration = 1200;
        Animation animCircle = new ScaleAnimation(
                1.0f, scaleMin, 1.0f, scaleMin,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animCircle.setFillAfter(true);
        animCircle.setStartOffset(offset);
        animCircle.setDuration(duration);
        animCircle.setInterpolator(new DecelerateInterpolator());
        Animation animCircle2 = new ScaleAnimation(
                1.0f, scale2Min, 1.0f, scale2Min,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animCircle2.setFillAfter(true);
        animCircle2.setStartOffset(offset);
        animCircle2.setDuration(duration);
        animCircle2.setInterpolator(new DecelerateInterpolator());
        Animation animCircle3 = new ScaleAnimation(
                1.0f, scale3Min, 1.0f, scale3Min,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animCircle3.setFillAfter(true);
        animCircle3.setStartOffset(offset);
        animCircle3.setDuration(duration);
        animCircle3.setInterpolator(new DecelerateInterpolator());
        Animation animCircle4 = new ScaleAnimation(
                1.0f, scale4Min, 1.0f, scale4Min,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animCircle4.setFillAfter(true);
        animCircle4.setStartOffset(offset);
        animCircle4.setDuration(duration);
        animCircle4.setInterpolator(new DecelerateInterpolator());

        // show the face gradient and the gap rings
        ((ImageView) faceGradient).setImageResource(R.drawable.face_gradient);
        faceGradient.startAnimation(animCircle);
        // faceGap is only made visible. The 0.52 scale is applied to faceGradient instead.
        faceGap.setVisibility(View.VISIBLE);
        faceGap2.setVisibility(View.VISIBLE);
        faceGap2.startAnimation(animCircle2);
        faceGap3.setVisibility(View.VISIBLE);
        faceGap3.startAnimation(animCircle3);
        faceGap4.setVisibility(View.VISIBLE);
        faceGap4.startAnimation(animCircle4);

        // modify the original stencil text.
        Animation animFade = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.fade_out);
        stencilText.startAnimation(animFade);

        // and add a new stencil text.
        TextView stencilText2 = activity.findViewById(R.id.stencilText2);
        stencilText2.setVisibility(View.VISIBLE);
        stencilText2.setText(R.string.msg_move_camera);
        stencilText2.startAnimation(AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.fade_in));
    }

    @Override
    public void showProcessingUi(boolean hasNext) {
        TextView stencilText2 = activity.findViewById(R.id.stencilText2);
        stencilText2.setText(R.string.processing);
        // With hasNext true, the ring goes from 50 to 100 in 500 ms and the text turns green. With
        // false, the whole ring container is hidden, leaving only the processing text.
        if (hasNext) {
            stencilText2.setTextColor(activity.getResources().getColor(android.R.color.holo_green_dark));
            ProgressBar bar = activity.findViewById(R.id.rangeRing);
            ObjectAnimator progressAnim = ObjectAnimator.ofInt(bar, "progress", 50, 100);
            progressAnim.setDuration(500);
            progressAnim.setInterpolator(new DecelerateInterpolator());
            progressAnim.start();
        } else {
            activity.findViewById(R.id.rangeRingContainer).setVisibility(View.GONE);
        }
    }
}
