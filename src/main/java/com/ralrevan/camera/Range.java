/*
 * Detection ranges, each holding four floats passed to the engine. The custom ranges read their
 * values from CamConfig.CORE_MAP when the enum is first initialized. They fall back to NEAR or FAR
 * when no valid entry exists.
 */
package com.ralrevan.camera;

import com.ralrevan.common.base.GsonBase;

import java.util.List;
import java.util.Map;

/**
 * Detection range configuration
 */
public enum Range {
  NEAR(new float[]{0.8f, 0.6f, 0.4f, 1.0f}),
  FAR(new float[]{0.4f, 0.3f, 0.7f, 1.0f}),
  ALL(new float[]{1.0f, 1.0f, 0.0f, 1.0f}),
  /**
   * near range, overridable by the "customNear" config entry
   */
  CUSTOM_NEAR(extract("customNear", NEAR)),
  /**
   * far range, overridable by the "customFar" config entry
   */
  CUSTOM_FAR(extract("customFar", FAR));

  /**
   * Public and mutable; every caller of a constant shares the same array.
   */
  public float[] detectionParams;

  Range(float[] detectionParams) {
    this.detectionParams = detectionParams;
  }

  static float[] extract(String key, Range range) {
    // Runs during enum initialization, so later changes to CORE_MAP don't affect the custom
    // ranges.
    if (CamConfig.CORE_MAP == null) {
      return range.detectionParams;
    }

    float[] params = extractParams(CamConfig.CORE_MAP, key);
    // An absent or invalid entry keeps the built-in values.
    return params == null ? range.detectionParams : params;
  }

  //<editor-fold desc="Utils">

  private static float[] extractParams(Map<String, Object> map, String key) {
    List list = new GsonBase.MapUnWrapper(map).getList(key);

    //floats
    float[] result = null;
    // Only a list of exactly four numbers is accepted. For example, [1, 0.5, 0.2, 1] becomes 1.0f,
    // 0.5f, 0.2f and 1.0f. Three entries, or one non-number, give null.
    if (list.size() == 4) {
      result = new float[list.size()];
      int i = 0;
      for (Object el: list) {
        if (el instanceof Number) {
          result[i] = ((Number) el).floatValue();
        } else {
          result = null;
          break;
        }
        ++i;
      }
    }
    return result;
  }

  //</editor-fold>
}
