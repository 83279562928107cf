/*
 * Enrolment stages. Their names are logged as ENROLL_STAGE events and stored as a photo's
 * condition.
 */
package com.ralrevan.camera;

enum EnrollStage {
    START,
    PROCEED,
    RETAKE_MST,
    RETAKE_NO_FACE,
    RETAKE_GAZE,
    TAKE_NEXT,
    IN_TRAINING,
    RETAKE_SET,
    CEASE_ENROLLMENT,
    COMPLETION
}
