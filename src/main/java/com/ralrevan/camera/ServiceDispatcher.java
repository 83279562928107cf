/*
 * Syncs local users and sessions with the dashboard server through JSON POSTs. Each step reads
 * pending records through ServiceDataStore, SessionDataStore or ProviderUtil, posts them, and on
 * HTTP 200 marks them posted or removes them. Any other response, or none, is only logged, so
 * those records stay pending for a later run. When a SyncTerminator is given, it is checked before
 * requests and ends the remaining work early.
 */
package com.ralrevan.camera;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.selrifen.jcp.generated.scp;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ServiceDispatcher {
   static String T_TAG;
   private static int POST_USERS_TRAINED_SIZE_CAP_ONE_MEGA_BITS_IN_BYTES;
   private Context context;
   private CloudUtils.SyncTerminator syncTerminator;
   ServiceDataStore serviceDataStore;
   SessionDataStore sessionDataStore;

   /**
    * A null terminator never cancels.
    */
   private boolean isCanceled() {
      return syncTerminator != null && syncTerminator.isStopped();
   }

   /**
    * Called for each user ServiceDataStore.updatePostedSdkUsers marks posted.
    */
   protected void onUpdatePosted(SdkUser user) {
      Log.d(T_TAG, "posted user " + user.userId);
   }

   /**
    * Posts the users not yet posted, then, per modality and app version, the users trained.
    */
   void syncUsers() {
      // postUsers runs first. Cancellation is then checked only before each (modality, app
      // version) group.
      postUsers();
      for (BaseModelMeta meta : CameraInternal.META_MAP.values()) {
         // Modalities without database columns are skipped, because getUsersTrained would select
         // on a column that does not exist.
         if (SdkUser.isOmittedModalityInDb(meta)) {
            continue;
         }
         // Users are grouped by the app version they enrolled on, because each request body
         // carries a single appVersion.
         for (Map.Entry<String, List<SdkUser>> usersOfVersion : serviceDataStore.getUsersTrainedByAppVersion(meta).entrySet()) {
            if (isCanceled()) {
               return;
            }
            postUsersTrained(meta, usersOfVersion.getKey(), usersOfVersion.getValue());
         }
      }
   }

   private void postUsers() {
      List<SdkUser> users = ProviderUtil.getSdkUsers(context, SdkUser.SELECTION_POST_USERS);
      // No request is sent when nothing is pending or the sync has stopped.
      if (users.isEmpty() || isCanceled()) {
         return;
      }
      HttpResponse response = CameraInternal.createHttpClientBuilderByPath(CameraInternal.ENDPOINT_BulkCreateSdkUsers)
              .doPost(SdkUser.toDashboardUserArrayJson(users));
      // A null response counts as a failure, like any code other than 200.
      if (response != null && response.code == HttpURLConnection.HTTP_OK) {
         // The whole batch is marked posted at once. After a failure, every user in it still
         // matches SELECTION_POST_USERS on the next run.
         serviceDataStore.updatePostedSdkUsers(users, this);
      } else {
         Log.w(T_TAG, "posting " + users.size() + " users failed: " + (response == null ? null : response.code));
      }
   }

   /**
    * Posts {"modality", "version", "appVersion", "userIds"} in parts whose user ids stay under the
    * size cap, and records each part as posted or not.
    */
   private void postUsersTrained(BaseModelMeta meta, String appVersion, List<SdkUser> users) {
      List<List<String>> parts = new ArrayList<>();
      List<String> part = new ArrayList<>();
      int partSize = 0;
      // Greedy packing: an id goes into the current part unless it would push the part past the
      // 131072-byte cap, and a non-empty part is closed first. With 36-character UUIDs each id
      // costs 39, so a part holds 3360 ids (131040 bytes). A single id over the cap still gets a
      // part of its own.
      for (SdkUser user : users) {
         // the id's JSON: quotes and a comma
         int size = user.userId.length() + 3;
         // The part-is-empty test keeps an oversized id from producing an empty part.
         if (!part.isEmpty() && partSize + size > POST_USERS_TRAINED_SIZE_CAP_ONE_MEGA_BITS_IN_BYTES) {
            parts.add(part);
            part = new ArrayList<>();
            partSize = 0;
         }
         part.add(user.userId);
         partSize += size;
      }
      if (!part.isEmpty()) {
         parts.add(part);
      }
      // Cancellation is checked between parts; parts already sent have their results recorded.
      for (List<String> userIds : parts) {
         if (isCanceled()) {
            return;
         }
         Map<String, Object> body = new HashMap<>();
         body.put("modality", meta.modality.name());
         body.put("version", meta.version);
         body.put("appVersion", appVersion);
         body.put("userIds", userIds);
         HttpResponse response = CameraInternal.createHttpClientBuilderByPath(CameraInternal.ENDPOINT_UsersTrained)
                 .doPost(new Gson().toJson(body));
         // Each part's result is recorded separately. A failed part keeps its users' enrolled-on
         // flags, so they are queued again.
         serviceDataStore.updateOnPostUsersTrained(meta, userIds,
                 response != null && response.code == HttpURLConnection.HTTP_OK);
      }
   }

   /**
    * @param force true marks the users for deletion on the server instead of deleting them
    *              (R.bool.markForDeletionEnabled)
    */
   void deleteUsers(boolean force) {
      List<SdkUser> users = new ArrayList<>();
      serviceDataStore.deletionList(users);
      if (!users.isEmpty()) {
         deleteUsers(users, force);
      }
   }

   /**
    * Tells the server of each user's deletion ({"appId", "userId"}); a user the server took is
    * removed locally, the others wait for the next run.
    */
   void deleteUsers(List<SdkUser> users, boolean force) {
      // force selects the mark-for-delete endpoint over outright deletion.
      String endPoint = force ? CameraInternal.ENDPOINT_MarkForDeleteSdkUser : CameraInternal.ENDPOINT_DeleteSdkUser;
      for (SdkUser user : users) {
         if (isCanceled()) {
            return;
         }
         Map<String, String> body = new HashMap<>();
         body.put("appId", user.appId);
         body.put("userId", user.userId);
         HttpResponse response = CameraInternal.createHttpClientBuilderByPath(endPoint).doPost(new Gson().toJson(body));
         if (response != null && response.code == HttpURLConnection.HTTP_OK) {
            // The local rows are removed only after the server answers 200.
            ProviderUtil.deleteUser(context, user.userId);
         } else {
            Log.w(T_TAG, "deleting user " + user.userId + " failed: " + (response == null ? null : response.code));
         }
      }
   }

   /**
    * Posts the sessions not yet posted, identifications to ENDPOINT_BulkIdentification and the
    * others to ENDPOINT_BulkVerification, then removes the posted sessions whose files are gone.
    */
   void syncSessions() {
      List<Session> verifications = new ArrayList<>();
      List<Session> identifications = new ArrayList<>();
      for (Session session : sessionDataStore.updateLocationAndGetList()) {
         // A positive dashboardTimestamp means the session was already posted.
         if (session.dashboardTimestamp > 0) {
            continue;
         }
         // The comparison is null-safe: a null type, like every type other than IDENTIFY, counts
         // as a verification.
         if (SessionType.IDENTIFY.name().equals(session.type)) {
            identifications.add(session);
         } else {
            verifications.add(session);
         }
      }
      if (!verifications.isEmpty() && !isCanceled()) {
         postSessions(CameraInternal.ENDPOINT_BulkVerification, verifications);
      }
      if (!identifications.isEmpty() && !isCanceled()) {
         postSessions(CameraInternal.ENDPOINT_BulkIdentification, identifications);
      }
      // Cleaning runs even after a cancel or a failed post, and deletes only sessions that
      // isSafeToDelete accepts.
      cleanPostedSessions();
   }

   private void cleanPostedSessions() {
      for (Session session : sessionDataStore.list()) {
         if (session.isSafeToDelete()) {
            sessionDataStore.delete(session);
         }
      }
   }

   /**
    * Sessions the server took get their dashboardTimestamp and are saved with it.
    */
   HttpResponse postSessions(String target, List<Session> sessions) {
      HttpResponse response = CameraInternal.createHttpClientBuilderByPath(target).doPost(Session.toDashboardJson(sessions));
      if (response != null && response.code == HttpURLConnection.HTTP_OK) {
         // Every session in a successful batch gets the same timestamp.
         long now = System.currentTimeMillis();
         for (Session session : sessions) {
            session.dashboardTimestamp = now;
            sessionDataStore.save(session);
         }
      } else {
         Log.w(T_TAG, "posting " + sessions.size() + " sessions to " + target + " failed: " + (response == null ? null : response.code));
      }
      // The response is returned as is, possibly null, for callers that check it themselves.
      return response;
   }

   ServiceDispatcher(Context context, CloudUtils.SyncTerminator syncTerminator) {
      this.context = context;
      this.syncTerminator = syncTerminator;
      // Both stores share the dispatcher's context, and each dispatcher builds its own pair.
      this.serviceDataStore = new ServiceDataStore(context);
      this.sessionDataStore = new SessionDataStore(context);
   }

   static void __scpClassInit() {
      T_TAG = "ServiceDispatcher";
      // one megabit, in bytes
      POST_USERS_TRAINED_SIZE_CAP_ONE_MEGA_BITS_IN_BYTES = 1024 * 1024 / 8;
   }

   static {
      scp.initialize();
      __scpClassInit();
   }
}
