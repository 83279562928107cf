/*
 * Maps each FaceController.RunType to a fixed case number, 1 to 5, used by switches over the run
 * type.
 */
package com.ralrevan.camera;

import com.selrifen.jcp.generated.scp;

class FaceController$1 {
    static int[] $SwitchMap$com$element$camera$FaceController$RunType;

    static {
        // Same setup order as the other classes: scp.initialize() runs before __scpClassInit().
        scp.initialize();
        __scpClassInit();
    }

    static void __scpClassInit() {
        // Sized by values().length and indexed by ordinal, so lookups stay correct if constants
        // are reordered; any constant not listed below keeps 0.
        $SwitchMap$com$element$camera$FaceController$RunType = new int[FaceController.RunType.values().length];
        $SwitchMap$com$element$camera$FaceController$RunType[FaceController.RunType.FEATURE.ordinal()] = 1;
        $SwitchMap$com$element$camera$FaceController$RunType[FaceController.RunType.GAZE.ordinal()] = 2;
        $SwitchMap$com$element$camera$FaceController$RunType[FaceController.RunType.PASSIVE.ordinal()] = 3;
        $SwitchMap$com$element$camera$FaceController$RunType[FaceController.RunType.GAZE_PASSIVE.ordinal()] = 4;
        $SwitchMap$com$element$camera$FaceController$RunType[FaceController.RunType.ALL.ordinal()] = 5;
    }
}
