package com.ralrevan.camera;

import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.selrifen.jcp.generated.scp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * User store bound to one Context. Only create and the two save overloads marked synchronized lock
 * on this instance. update, get and the other saves run without the lock.
 */
class ServiceDataStore {
   private Context context;

   synchronized SdkUser create(UserInfo userInfo) {
      return create(userInfo, false);
   }

   /**
    * post: the user is already on the dashboard (posted).
    */
   synchronized SdkUser create(UserInfo userInfo, boolean post) {
      SdkUser user = SdkUser.getInstance(userInfo);
      user.setPostToDashboard(post);
      ProviderUtil.insertSdkUser(context, user);
      return user;
   }

   /**
    * Adds extra to the user's app extras; the dashboard sync posts the user again.
    */
   void update(String appId, String userId, Map<String, String> extra) {
      UserInfo userInfo = ProviderUtil.getUser(context, userId, appId);
      if (userInfo == null) {
         return;
      }
      Map<String, String> extras = userInfo.extra == null ? new HashMap<String, String>() : userInfo.extra;
      extras.putAll(extra);
      ContentValues values = new ContentValues();
      values.put(UserInfo.EXTRAS, new Gson().toJson(extras));
      values.put(SdkUser.NEED_TO_UPDATE_EXTRA_INFO, 1);
      context.getContentResolver().update(SdkUser.buildUri(appId, userId), values, null, null);
   }

   /**
    * Updates the user's rows, or inserts them when the user has none.
    */
   synchronized void save(SdkUser user, ContentValues values) {
      if (ProviderUtil.updateSdkUser(context, user, values) == 0) {
         ProviderUtil.insertSdkUser(context, user, values);
      }
   }

   synchronized void save(SdkUser user) {
      save(user, null);
   }

   void save(SdkUser user, BaseModelMeta meta, byte[] data) {
      save(user, user.getContentValues(meta, data));
   }

   /**
    * Features made on this device: the user is flagged with the app version it enrolled on, which
    * queues it for the dashboard's users-trained post.
    */
   void save(SdkUser user, BaseModelMeta meta, float[][] features, String extraValue) {
      user.putInternalFlag(SdkUser.EXTRA_FLAG_APP_VERSION_USER_ENROLLED_ON, CameraInternal.APP_VERSION);
      save(user, user.getContentValues(meta, features, extraValue));
   }

   @Nullable
   SdkUser get(String userId) {
      return ProviderUtil.getSdkUser(context, userId);
   }

   /**
    * Adds the users marked deleted to users.
    */
   void deletionList(List<SdkUser> users) {
      users.addAll(ProviderUtil.getSdkUsers(context, SdkUser.IS_DELETED + " = 1"));
   }

   void updatePostedSdkUsers(List<SdkUser> users, ServiceDispatcher dispatcher) {
      for (SdkUser user : users) {
         user.setPostToDashboard(true);
         user.setNeedToUpdateExtraInfo(false);
         save(user);
         dispatcher.onUpdatePosted(user);
      }
   }

   /**
    * Users with features of the modality that still wait for the users-trained post.
    */
   List<SdkUser> getUsersTrained(BaseModelMeta meta) {
      List<SdkUser> users = new ArrayList<>();
      for (SdkUser user : ProviderUtil.getSdkUsers(context,
          SdkUser.MODALITY_COLUMNS[meta.modality.ordinal()] + " IS NOT NULL AND " + SdkUser.IS_DELETED + " = 0")) {
         if (user.getInternalFlag(SdkUser.EXTRA_FLAG_APP_VERSION_USER_ENROLLED_ON) != null) {
            users.add(user);
         }
      }
      return users;
   }

   Map<String, List<SdkUser>> getUsersTrainedByAppVersion(BaseModelMeta meta) {
      Map<String, List<SdkUser>> usersByVersion = new HashMap<>();
      for (SdkUser user : getUsersTrained(meta)) {
         String appVersion = user.getInternalFlag(SdkUser.EXTRA_FLAG_APP_VERSION_USER_ENROLLED_ON);
         if (!usersByVersion.containsKey(appVersion)) {
            usersByVersion.put(appVersion, new ArrayList<SdkUser>());
         }
         usersByVersion.get(appVersion).add(user);
      }
      return usersByVersion;
   }

   /**
    * Posted users leave the users-trained queue; the others stay in it.
    */
   void updateOnPostUsersTrained(BaseModelMeta meta, List<String> userIds, boolean posted) {
      if (!posted) {
         return;
      }
      for (SdkUser user : ProviderUtil.getSdkUsers(context, userIds)) {
         user.removeInternalFlag(SdkUser.EXTRA_FLAG_APP_VERSION_USER_ENROLLED_ON);
         save(user);
      }
   }

   ServiceDataStore(Context context) {
      this.context = context;
   }

   static void __scpClassInit() {
   }

   static {
      // Same load order as the other classes: scp.initialize() first, then __scpClassInit().
      scp.initialize();
      __scpClassInit();
   }
}
