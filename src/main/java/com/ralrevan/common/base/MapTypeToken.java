/*
 * Captures Map<String, Object> at runtime for GsonBase.toMap parsing.
 */
package com.ralrevan.common.base;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

final class MapTypeToken extends TypeToken<Map<String, Object>> {
}
