package com.ralrevan.camera;

import android.content.Context;

import com.ralrevan.common.PrefsManager;
import com.selrifen.jcp.generated.scp;

import java.util.HashMap;
import java.util.List;

/**
 * Sessions kept in shared preferences. commitSessionDraft is the only synchronized method.
 */
class SessionDataStore extends PrefsManager {
   private static String PREFS_KEY_SESSION_MAP;
   static String UNKNOWN_USER_FOLDER;
   static String DRAFT_STATUS_SELECTED;
   static String DRAFT_STATUS_NOT_SELECTED;
   /**
    * Static, so all instances in the process share one draft map.
    */
   private static HashMap<String, Session> drafts;

   native void purge();

   native List<Session> list();

   native List<Session> updateLocationAndGetList();

   native void saveSessionDraft(Session session);

   native Session getDraft(String taskId);

   native boolean deleteDraft(String taskId);

   native void save(Session session);

   native void save(Session session, boolean commit);

   native void delete(Session session);

   synchronized native void commitSessionDraft(String taskId, String userId, String status);

   private native void processDraftSessionPhotos(Session session, String userId);

   SessionDataStore(Context context) {
      // The preferences file is named after the fully qualified class name. Renaming or moving the
      // class would change which stored data is read.
      super(context, SessionDataStore.class.getName());
   }

   static native void __scpClassInit();

   static {
      scp.initialize();
      __scpClassInit();
   }
}
