/*
 * Inflates each layout that the camera screens use and checks that every id their code looks up
 * resolves to a view of the expected type. It also checks that both progress bars, the plain ring
 * and the range ring, have a maximum of 100.
 */
package com.ralrevan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;


import com.ralrevan.face.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * One test covers all five layouts; the first missing or mistyped view stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * The Robolectric application, which supplies the resources and inflater.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private View inflate(int layout) {
        // Inflating with a null parent builds only the view tree and attaches it nowhere.
        return LayoutInflater.from(context).inflate(layout, null);
    }

    private static void assertViews(View root, Class<?> type, int... ids) {
        for (int id : ids) {
            // isInstance is false for null, so a missing id fails just like a view of the wrong
            // type. The message gives the type name and the numeric id.
            assertTrue(type.getSimpleName() + " " + id, type.isInstance(root.findViewById(id)));
        }
    }

    @Test
    public void everyLayoutHoldsTheViewsTheCodeLooksUp() {
        View camera = inflate(R.layout.activity_element_camera);
        // The root must be a RelativeLayout in particular, not only some ViewGroup.
        assertTrue(camera.findViewById(R.id.elementCameraRoot) instanceof RelativeLayout);
        assertViews(camera, ViewGroup.class, R.id.previewContainer);
        assertViews(camera, TextView.class, R.id.stencilText);
        // Checking against View only requires the curtain to exist.
        assertViews(camera, View.class, R.id.curtain);
        assertViews(camera, ProgressBar.class, R.id.loadingProgressBar);

        View stencil = inflate(R.layout.layout_face_stencil);
        assertViews(stencil, TextView.class, R.id.stencilText);
        assertViews(stencil, ImageView.class, R.id.faceGradient);

        // The result is cast to ProgressBar, so a view of another type fails here with an
        // exception rather than an assertion.
        ProgressBar ring = inflate(R.layout.layout_progress_ring).findViewById(R.id.progressBar);
        assertEquals(100, ring.getMax());

        View gaze = inflate(R.layout.layout_gaze);
        assertViews(gaze, TextView.class, R.id.cornerTL, R.id.cornerTR, R.id.cornerBL, R.id.cornerBR);
        assertViews(gaze, View.class, R.id.gaze_curtain);

        View range = inflate(R.layout.layout_range_ring);
        // The container and the four stuffing views only need to exist.
        assertViews(range, View.class, R.id.rangeRingContainer, R.id.faceGapStuffing, R.id.faceGapStuffing2,
                R.id.faceGapStuffing3, R.id.faceGapStuffing4);
        assertViews(range, TextView.class, R.id.stencilText2);
        assertEquals(100, ((ProgressBar) range.findViewById(R.id.rangeRing)).getMax());
    }
}
