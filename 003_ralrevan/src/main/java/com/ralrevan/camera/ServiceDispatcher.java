package com.ralrevan.camera;

import android.content.Context;

import com.selrifen.jcp.generated.scp;

import java.util.List;

/**
 * Syncs users and sessions. It owns one ServiceDataStore and one SessionDataStore, both built from
 * the same Context.
 */
class ServiceDispatcher {
   static String T_TAG;
   private static int POST_USERS_TRAINED_SIZE_CAP_ONE_MEGA_BITS_IN_BYTES;
   private Context context;
   private CloudUtils.SyncTerminator syncTerminator;
   ServiceDataStore serviceDataStore;
   SessionDataStore sessionDataStore;

   private native boolean isCanceled();

   protected native void onUpdatePosted(SdkUser user);

   native void syncUsers();

   private native void postUsers();

   private native void postUsersTrained(BaseModelMeta meta, String appVersion, List<SdkUser> users);

   native void deleteUsers(boolean force);

   native void deleteUsers(List<SdkUser> users, boolean force);

   native void syncSessions();

   private native void cleanPostedSessions();

   native HttpResponse postSessions(String target, List<Session> sessions);

   ServiceDispatcher(Context context, CloudUtils.SyncTerminator syncTerminator) {
      this.context = context;
      this.syncTerminator = syncTerminator;
      // Each dispatcher gets its own store instances, not shared ones. The sessionDataStore's
      // drafts map is static, though.
      this.serviceDataStore = new ServiceDataStore(context);
      this.sessionDataStore = new SessionDataStore(context);
   }

   static native void __scpClassInit();

   static {
      scp.initialize();
      __scpClassInit();
   }
}
