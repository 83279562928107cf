/*
 * Gson type token for Map<String, String>, used to read a user's internal flags from JSON.
 */
package com.ralrevan.camera;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

final class SdkUser$1 extends TypeToken<Map<String, String>> {
}
