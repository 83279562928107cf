package com.ralrevan.camera;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevan.common.base.GsonBase;
import com.ralrevan.common.log.Logger;
import com.selrifen.jcp.generated.scp;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SDK-side user record. The ids and names are copied from a UserInfo. The extra map is the same
 * object as that UserInfo's map. internalExtra is private and starts empty.
 */
class SdkUser extends GsonBase {
   static Logger LOGGER;
   static String EXTRA_FLAG_BIN_DOWNLOAD_PREFIX;
   static String EXTRA_FLAG_USER_LOCAL_BIN_PREFIX;
   static String EXTRA_FLAG_APP_VERSION_USER_ENROLLED_ON;
   static String EXTRA_FLAG_PHOTO_KEYS;
   final String appId;
   final String userId;
   String name;
   String name2;
   final Map<String, String> extra;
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
   static List<String> COLUMN_LIST;
   static String[] MODALITY_COLUMNS;
   static String[] MODALITY_EXTRA_COLUMNS;
   static String SELECTION_POST_USERS;

   static native String getLocalBinFlag(BaseModelMeta.Modality modality);

   static native SdkUser getInstance(UserInfo userInfo);

   static native SdkUser getInstanceFromDb(Cursor cursor);

   /**
    * Private, so code outside this class gets instances through the static factories getInstance
    * and getInstanceFromDb.
    */
   private SdkUser(UserInfo userInfo) {
      this.appId = userInfo.appId;
      this.userId = userInfo.userId;
      this.name = userInfo.name;
      this.name2 = userInfo.name2;
      // This is a shared reference, not a copy. Changes made through userInfo.extra show up here,
      // and changes here show up there.
      this.extra = userInfo.extra;
      // Kept apart from extra, so internal flags never land in the caller's map.
      this.internalExtra = new HashMap();
   }

   private static native int getOneOrZero(boolean value);

   private static native boolean getBoolean(int value);

   static native String generateUniqueId();

   native ContentValues getContentValues();

   native ContentValues getContentValues(BaseModelMeta meta, byte[] data);

   native ContentValues getContentValues(BaseModelMeta meta, float[][] features, String extraValue);

   static native String toDashboardUserArrayJson(List<SdkUser> users);

   native boolean isNeedToUpdateExtraInfo();

   native void setNeedToUpdateExtraInfo(boolean needToUpdate);

   native boolean isPosted();

   native void setPostToDashboard(boolean posted);

   native boolean isDeleted();

   native void onDeleted();

   native Set<String> getInternalFlagKeys();

   native String getInternalFlag(String key);

   native void removeInternalFlag(String key);

   native void putInternalFlag(String key, String value);

   private static native File getEnrollBaseDir(String appId);

   static native String getFeatureBinFilename(BaseModelMeta.Modality modality, String userId);

   static native File getFeatureBinFile(BaseModelMeta.Modality modality, String userId);

   private static native String getEnrollPhotoDirName(String userId, @Nullable String subDir);

   static native File getEnrollPhotoDir(@NonNull String appId, @NonNull String userId, @Nullable String subDir);

   static native String getEnrollPhotoFullPath(@NonNull String appId, @NonNull String userId, @NonNull String fileName, @Nullable String subDir);

   static native Uri buildUri(String appId, @Nullable String userId);

   static native boolean isOmittedModalityInDb(Map values);

   static native String buildFlagSelection(String prefix, String value);

   static native String buildFlagSelection(String prefix);

   static native void __scpClassInit();

   static {
      // Runs once at class load. scp.initialize() must come before __scpClassInit(). The static
      // fields above get no value in Java.
      scp.initialize();
      __scpClassInit();
   }
}
