package com.ralrevan.camera;

import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.Nullable;

import com.selrifen.jcp.generated.scp;

import java.util.List;
import java.util.Map;

/**
 * User store bound to one Context. Only create and the two save overloads marked synchronized lock
 * on this instance. update, get and the other saves run without the lock.
 */
class ServiceDataStore {
   private Context context;

   synchronized native SdkUser create(UserInfo userInfo);

   synchronized native SdkUser create(UserInfo userInfo, boolean post);

   native void update(String appId, String userId, Map<String, String> extra);

   synchronized native void save(SdkUser user, ContentValues values);

   synchronized native void save(SdkUser user);

   native void save(SdkUser user, BaseModelMeta meta, byte[] data);

   native void save(SdkUser user, BaseModelMeta meta, float[][] features, String extraValue);

   @Nullable
   native SdkUser get(String userId);

   native void deletionList(List<SdkUser> users);

   native void updatePostedSdkUsers(List<SdkUser> users, ServiceDispatcher dispatcher);

   native List<SdkUser> getUsersTrained(BaseModelMeta meta);

   native Map<String, List<SdkUser>> getUsersTrainedByAppVersion(BaseModelMeta meta);

   native void updateOnPostUsersTrained(BaseModelMeta meta, List<String> userIds, boolean posted);

   ServiceDataStore(Context context) {
      this.context = context;
   }

   static native void __scpClassInit();

   static {
      // Same load order as the other classes: scp.initialize() first, then __scpClassInit().
      scp.initialize();
      __scpClassInit();
   }
}
