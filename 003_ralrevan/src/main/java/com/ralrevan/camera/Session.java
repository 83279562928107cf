package com.ralrevan.camera;

import com.ralrevan.common.base.GsonBase;
import com.selrifen.jcp.generated.scp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Field initializers run at construction. Time, time zone, app version and location describe when
 * the object was made, not when it is saved.
 */
class Session extends GsonBase {
   final long timestamp = System.currentTimeMillis();
   private final String timeZone = TimeZone.getDefault().getID();
   private final String appVersion = CameraInternal.APP_VERSION;
   final String type;
   final String modality;
   final String taskId;
   /**
    * Defaults to "V" until changed.
    */
   String verified = "V";
   String userId;
   String status;
   String device;
   File localFilePathOverride;
   long dashboardTimestamp;
   double latitude = ElementSDK.getLocation().getLatitude();
   /**
    * Calls getLocation() a second time, separately from the latitude call.
    */
   double longitude = ElementSDK.getLocation().getLongitude();
   final List<String> photoKeyExtras = new ArrayList();
   final Map<String, Object> dataMap = new HashMap();
   final Map<String, Object> dashboardExtras = new HashMap();
   final Map<String, Object> dashboardAppendables = new HashMap();
   /**
    * A TreeMap, so report keys iterate in sorted order. The other maps have no order.
    */
   final Map<String, Object> reportExtras = new TreeMap();

   Session(String modality, String userId, String taskId, SessionType sessionType) {
      // Stores the enum name, for example "CAPTURE".
      this.type = sessionType.name();
      this.modality = modality;
      this.userId = userId;
      this.taskId = taskId;
   }

   native void setUserId(String userId);

   native void updateWith(String status);

   native boolean isSafeToDelete();

   private native Map<String, Object> convert();

   static native String toDashboardJson(List<Session> sessions);

   static native void __scpClassInit();

   static {
      scp.initialize();
      __scpClassInit();
   }
}
