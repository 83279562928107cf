/*
 * Maps each EnrollStatus ordinal to a case number from 1 to 4, filled once when the class loads,
 * after scp.initialize(); ApiController.checkAction switches on these numbers.
 */
package com.ralrevan.camera;

import com.selrifen.jcp.generated.scp;

class ApiController$1 {
    static int[] $SwitchMap$com$element$camera$EnrollStatus;

    static {
        scp.initialize();
        __scpClassInit();
    }

    /**
     * Switch map over EnrollStatus: ordinal to case number.
     */
    static void __scpClassInit() {
        // Sized to every EnrollStatus value, so a status not set below keeps 0 and, like 2 and 4,
        // reaches checkAction's default branch.
        $SwitchMap$com$element$camera$EnrollStatus = new int[EnrollStatus.values().length];
        $SwitchMap$com$element$camera$EnrollStatus[EnrollStatus.ENROLLED.ordinal()] = 1;
        $SwitchMap$com$element$camera$EnrollStatus[EnrollStatus.NOT_ENROLLED.ordinal()] = 2;
        $SwitchMap$com$element$camera$EnrollStatus[EnrollStatus.OUTDATED.ordinal()] = 3;
        $SwitchMap$com$element$camera$EnrollStatus[EnrollStatus.OMITTED.ordinal()] = 4;
    }
}
