/*
 * Kinds of session. The dispatcher sends IDENTIFY sessions to the identification endpoint and
 * every other kind as verifications.
 */
package com.ralrevan.camera;

enum SessionType {
   IDENTIFY,
   AUTHENTICATE,
   CAPTURE,
   SERVER_PROCESSING;
}
