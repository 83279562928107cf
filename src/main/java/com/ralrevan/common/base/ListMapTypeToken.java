/*
 * Captures List<Map<String, Object>> at runtime for GsonBase.toList parsing.
 */
package com.ralrevan.common.base;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

final class ListMapTypeToken extends TypeToken<List<Map<String, Object>>> {
}
