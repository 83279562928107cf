/*
 * Models one enrolled user as the content provider stores it: the app-facing UserInfo fields,
 * internal string flags, and the posted, deleted and update-pending states. getInstanceFromDb
 * reads a joined cursor row, and getContentValues writes the same columns back, optionally with
 * the per-modality feature columns whose names __scpClassInit builds from the Modality enum. The
 * static helpers derive provider URIs and on-disk paths for enrolment output. Every static name
 * below is null until the static block has run __scpClassInit.
 */
package com.ralrevan.camera;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.ralrevan.common.base.GsonBase;
import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;
import com.selrifen.jcp.generated.scp;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class SdkUser extends GsonBase {
   static Logger LOGGER;
   /**
    * Key prefixes of flags kept in internalExtra; getLocalBinFlag appends a modality name to the
    * local-bin prefix.
    */
   static String EXTRA_FLAG_BIN_DOWNLOAD_PREFIX;
   static String EXTRA_FLAG_USER_LOCAL_BIN_PREFIX;
   static String EXTRA_FLAG_APP_VERSION_USER_ENROLLED_ON;
   static String EXTRA_FLAG_PHOTO_KEYS;
   final String appId;
   final String userId;
   String name;
   String name2;
   /**
    * Assigned from UserInfo.extra, so both objects refer to the same map and a change through
    * either one shows in both.
    */
   final Map<String, String> extra;
   /**
    * Stored as JSON in the EXTRAS column and left out of toDashboardUserArrayJson.
    */
   private final Map<String, String> internalExtra;
   private boolean isPosted;
   private boolean isDeleted;
   private boolean needToUpdateExtraInfo;
   static String USER_ID;
   static String EXTRAS;
   static String MODEL_DATA;
   static String IS_POSTED;
   static String IS_DELETED;
   static String NEED_TO_UPDATE_EXTRA_INFO;
   /**
    * The five meta columns, then every modality's data column, then every modality's extra column.
    */
   static List<String> COLUMN_LIST;
   /**
    * Indexed by Modality ordinal and filled for every enum value in __scpClassInit.
    */
   static String[] MODALITY_COLUMNS;
   static String[] MODALITY_EXTRA_COLUMNS;
   static String SELECTION_POST_USERS;

   /**
    * For a modality named ABC the key is "user-local-bin-path-abc".
    */
   static String getLocalBinFlag(BaseModelMeta.Modality modality) {
      return EXTRA_FLAG_USER_LOCAL_BIN_PREFIX + "-" + modality.name().toLowerCase(Locale.ROOT);
   }

   static SdkUser getInstance(UserInfo userInfo) {
      return new SdkUser(userInfo);
   }

   /**
    * The cursor sits on a row of the userInfo-userMeta join with all columns.
    */
   static SdkUser getInstanceFromDb(Cursor cursor) {
      SdkUser user = new SdkUser(new UserInfo(cursor));
      // Gson returns null for a null column string, so the flags are copied only when JSON was
      // present.
      Map<String, String> flags = new Gson().fromJson(cursor.getString(cursor.getColumnIndex(EXTRAS)), new SdkUser$1().getType());
      if (flags != null) {
         user.internalExtra.putAll(flags);
      }
      // The flags are stored as 0/1 ints, and any nonzero value reads as true.
      user.isPosted = getBoolean(cursor.getInt(cursor.getColumnIndex(IS_POSTED)));
      user.isDeleted = getBoolean(cursor.getInt(cursor.getColumnIndex(IS_DELETED)));
      user.needToUpdateExtraInfo = getBoolean(cursor.getInt(cursor.getColumnIndex(NEED_TO_UPDATE_EXTRA_INFO)));
      return user;
   }

   private SdkUser(UserInfo userInfo) {
      this.appId = userInfo.appId;
      this.userId = userInfo.userId;
      this.name = userInfo.name;
      this.name2 = userInfo.name2;
      this.extra = userInfo.extra;
      this.internalExtra = new HashMap();
   }

   private static int getOneOrZero(boolean value) {
      return value ? 1 : 0;
   }

   private static boolean getBoolean(int value) {
      return value != 0;
   }

   static String generateUniqueId() {
      return UUID.randomUUID().toString();
   }

   /**
    * The userInfo columns and the userMeta columns of this user; the provider splits them.
    */
   ContentValues getContentValues() {
      // One set of values covers both tables: the UserInfo columns and this class's meta columns,
      // with userId written under both user_id and sdk_user_id.
      ContentValues values = new ContentValues();
      values.put(UserInfo.UIC_APP_ID, appId);
      values.put(UserInfo.USER_ID, userId);
      values.put(UserInfo.NAME1, name);
      values.put(UserInfo.NAME2, name2);
      values.put(UserInfo.EXTRAS, new Gson().toJson(extra));
      values.put(USER_ID, userId);
      values.put(EXTRAS, new Gson().toJson(internalExtra));
      values.put(IS_POSTED, getOneOrZero(isPosted));
      values.put(IS_DELETED, getOneOrZero(isDeleted));
      values.put(NEED_TO_UPDATE_EXTRA_INFO, getOneOrZero(needToUpdateExtraInfo));
      return values;
   }

   /**
    * data goes to the modality's feature column as it is (the layout getContentValues with
    * features writes).
    */
   ContentValues getContentValues(BaseModelMeta meta, byte[] data) {
      ContentValues values = getContentValues();
      values.put(MODALITY_COLUMNS[meta.modality.ordinal()], data);
      return values;
   }

   /**
    * The features are stored as the row count, the row length, then the values row by row;
    * extraValue goes to the modality's extra column.
    */
   ContentValues getContentValues(BaseModelMeta meta, float[][] features, String extraValue) {
      // The row length is taken from the first row, and an empty array gives length 0 and an
      // 8-byte buffer. For example, 2 rows of 3 floats need 8 + 4*2*3 = 32 bytes.
      int length = features.length == 0 ? 0 : features[0].length;
      ByteBuffer buffer = ByteBuffer.allocate(8 + 4 * features.length * length);
      // The header is two ints in ByteBuffer's default big-endian order, followed by the floats in
      // row order.
      buffer.putInt(features.length).putInt(length);
      for (float[] row : features) {
         for (float value : row) {
            buffer.putFloat(value);
         }
      }
      ContentValues values = getContentValues(meta, buffer.array());
      // Both columns are chosen by the same modality ordinal, so the data and its extra stay
      // paired.
      values.put(MODALITY_EXTRA_COLUMNS[meta.modality.ordinal()], extraValue);
      return values;
   }

   /**
    * One object per user: its ids, names and app extras.
    */
   static String toDashboardUserArrayJson(List<SdkUser> users) {
      List<Map<String, Object>> array = new ArrayList<>();
      for (SdkUser user : users) {
         // LinkedHashMap keeps the JSON keys in insertion order.
         Map<String, Object> item = new LinkedHashMap<>();
         item.put("appId", user.appId);
         item.put("userId", user.userId);
         item.put("name", user.name);
         item.put("name2", user.name2);
         item.put("extra", user.extra);
         array.add(item);
      }
      return new Gson().toJson(array);
   }

   boolean isNeedToUpdateExtraInfo() {
      return needToUpdateExtraInfo;
   }

   void setNeedToUpdateExtraInfo(boolean needToUpdate) {
      needToUpdateExtraInfo = needToUpdate;
   }

   boolean isPosted() {
      return isPosted;
   }

   void setPostToDashboard(boolean posted) {
      isPosted = posted;
   }

   boolean isDeleted() {
      return isDeleted;
   }

   void onDeleted() {
      isDeleted = true;
   }

   Set<String> getInternalFlagKeys() {
      return internalExtra.keySet();
   }

   String getInternalFlag(String key) {
      return internalExtra.get(key);
   }

   void removeInternalFlag(String key) {
      internalExtra.remove(key);
   }

   void putInternalFlag(String key, String value) {
      internalExtra.put(key, value);
   }

   /**
    * Where the enrolment's output goes: storage dir, app id, enroll bucket (IOUtils.OutputBuilder).
    */
   private static File getEnrollBaseDir(String appId) {
      // Gives storage/appId/enrollBucket; the user folders and feature files go below it.
      return new File(DiskUtils.Dir.STORAGE.getDir(), appId + "/" + CameraInternal.getEnrollBucket());
   }

   static String getFeatureBinFilename(BaseModelMeta.Modality modality, String userId) {
      // For userId "u7" and a modality named ABC the name is "u7_abc" plus the SKB extension.
      return userId + "_" + modality.name().toLowerCase(Locale.ROOT) + FileExt.SKB.ext;
   }

   static File getFeatureBinFile(BaseModelMeta.Modality modality, String userId) {
      return new File(getEnrollBaseDir(CameraInternal.APP_ID), getFeatureBinFilename(modality, userId));
   }

   private static String getEnrollPhotoDirName(String userId, @Nullable String subDir) {
      // A null or empty subDir puts the photos straight in the user's folder.
      return TextUtils.isEmpty(subDir) ? userId : userId + "/" + subDir;
   }

   static File getEnrollPhotoDir(@NonNull String appId, @NonNull String userId, @Nullable String subDir) {
      return new File(getEnrollBaseDir(appId), getEnrollPhotoDirName(userId, subDir));
   }

   static String getEnrollPhotoFullPath(@NonNull String appId, @NonNull String userId, @NonNull String fileName, @Nullable String subDir) {
      return new File(getEnrollPhotoDir(appId, userId, subDir), fileName).getAbsolutePath();
   }

   /**
    * For appId "a1" and userId "u7" the URI is BASE/sdkUser/a1/u7; without a user id it covers
    * the whole app.
    */
   static Uri buildUri(String appId, @Nullable String userId) {
      // appendEncodedPath adds segments without escaping, so the ids go into the URI exactly as
      // given.
      Uri.Builder builder = ElementProvider.BASE_CONTENT_URI.buildUpon().appendEncodedPath("sdkUser").appendEncodedPath(appId);
      if (!TextUtils.isEmpty(userId)) {
         builder.appendEncodedPath(userId);
      }
      return builder.build();
   }

   /**
    * meta is a modality's meta (BaseModelMeta): omitted when the database has no columns for the
    * modality named under "modality".
    */
   static boolean isOmittedModalityInDb(Map meta) {
      // Compares each enum name with meta.get("modality"). A missing value, or a value that is not
      // a matching String, yields true.
      for (BaseModelMeta.Modality modality : BaseModelMeta.Modality.values()) {
         if (modality.name().equals(meta.get("modality"))) {
            return false;
         }
      }
      return true;
   }

   static native String buildFlagSelection(String prefix, String value);

   static native String buildFlagSelection(String prefix);

   static void __scpClassInit() {
      LOGGER = LogUtils.getLogger();
      EXTRA_FLAG_BIN_DOWNLOAD_PREFIX = "user-bin-download";
      EXTRA_FLAG_USER_LOCAL_BIN_PREFIX = "user-local-bin-path";
      EXTRA_FLAG_APP_VERSION_USER_ENROLLED_ON = "app-version-user-enrolled-on";
      EXTRA_FLAG_PHOTO_KEYS = "photo-keys";
      USER_ID = "sdk_user_id";
      EXTRAS = "sdk_extras";
      MODEL_DATA = "model_data";
      IS_POSTED = "is_posted";
      IS_DELETED = "is_deleted";
      NEED_TO_UPDATE_EXTRA_INFO = "need_to_update_extra_info";
      // For a modality named ABC the columns are model_data_abc and model_data_abc_extra. The
      // arrays are sized to the enum, so every ordinal has an entry.
      BaseModelMeta.Modality[] modalities = BaseModelMeta.Modality.values();
      MODALITY_COLUMNS = new String[modalities.length];
      MODALITY_EXTRA_COLUMNS = new String[modalities.length];
      for (BaseModelMeta.Modality modality : modalities) {
         MODALITY_COLUMNS[modality.ordinal()] = MODEL_DATA + "_" + modality.name().toLowerCase(Locale.ROOT);
         MODALITY_EXTRA_COLUMNS[modality.ordinal()] = MODEL_DATA + "_" + modality.name().toLowerCase(Locale.ROOT) + "_extra";
      }
      COLUMN_LIST = new ArrayList<>(Arrays.asList(USER_ID, EXTRAS, IS_POSTED, IS_DELETED, NEED_TO_UPDATE_EXTRA_INFO));
      COLUMN_LIST.addAll(Arrays.asList(MODALITY_COLUMNS));
      COLUMN_LIST.addAll(Arrays.asList(MODALITY_EXTRA_COLUMNS));
      // Builds "is_deleted = 0 AND (is_posted = 0 OR need_to_update_extra_info = 1)": live users
      // never posted, or whose extras changed after posting.
      SELECTION_POST_USERS = IS_DELETED + " = 0 AND (" + IS_POSTED + " = 0 OR " + NEED_TO_UPDATE_EXTRA_INFO + " = 1)";
   }

   static {
      // scp.initialize() runs before any constant is assigned, and every static name above stays
      // null until __scpClassInit returns.
      scp.initialize();
      __scpClassInit();
   }
}
