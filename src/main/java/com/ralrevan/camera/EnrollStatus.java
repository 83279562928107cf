/*
 * States a user's enrolment can be in: enrolled, not enrolled, outdated or omitted.
 */
package com.ralrevan.camera;

enum EnrollStatus {
    ENROLLED,
    NOT_ENROLLED,
    OUTDATED,
    OMITTED
}
