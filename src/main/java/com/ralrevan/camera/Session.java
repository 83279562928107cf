package com.ralrevan.camera;

import com.google.gson.Gson;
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

   void setUserId(String userId) {
      this.userId = userId;
   }

   /**
    * status is the run's result, e.g. USER_VERIFIED; verified becomes "V" for USER_VERIFIED and
    * "N" for any other result.
    */
   void updateWith(String status) {
      this.status = status;
      this.verified = BaseCameraActivity.USER_VERIFIED.equals(status) ? "V" : "N";
   }

   /**
    * True once the dashboard has the session (dashboardTimestamp set) and its files are gone, i.e.
    * uploaded: the file at localFilePathOverride when set, else each photo key under the storage
    * folder.
    */
   boolean isSafeToDelete() {
      if (dashboardTimestamp <= 0) {
         return false;
      }
      if (localFilePathOverride != null) {
         return !localFilePathOverride.exists();
      }
      for (String photoKey : photoKeyExtras) {
         if (new File(DiskUtils.Dir.STORAGE.getDir(), photoKey).exists()) {
            return false;
         }
      }
      return true;
   }

   /**
    * The dashboard's form: the session's own fields, the photo keys, dataMap under "data", the
    * extras and the report as string maps, and the appendables added at the top level.
    */
   private Map<String, Object> convert() {
      Map<String, Object> map = new HashMap<>();
      map.put("type", type);
      map.put("modality", modality);
      map.put("taskId", taskId);
      map.put("userId", userId);
      map.put("status", status);
      map.put("verified", verified);
      map.put("device", device);
      map.put("appVersion", appVersion);
      map.put("timestamp", timestamp);
      map.put("timeZone", timeZone);
      map.put("latitude", latitude);
      map.put("longitude", longitude);
      map.put("photoKeys", photoKeyExtras);
      map.put("data", dataMap);
      MapConverter converter = new MapConverter();
      map.put("extras", converter.apply(dashboardExtras));
      map.put("report", converter.apply(reportExtras));
      map.putAll(dashboardAppendables);
      return map;
   }

   static String toDashboardJson(List<Session> sessions) {
      List<Map<String, Object>> list = new ArrayList<>();
      for (Session session : sessions) {
         list.add(session.convert());
      }
      return new Gson().toJson(list);
   }

   static void __scpClassInit() {
   }

   static {
      scp.initialize();
      __scpClassInit();
   }
}
