package com.ralrevan.camera;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.ralrevan.common.PrefsManager;
import com.ralrevan.common.io.FileUtils;
import com.selrifen.jcp.generated.scp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

   /**
    * Removes every stored session; drafts stay.
    */
   void purge() {
      removeAll();
   }

   List<Session> list() {
      return getMapToList(PREFS_KEY_SESSION_MAP, Session.class);
   }

   /**
    * Sessions made without a location fix (0, 0) take the fix recorded near their time, when there
    * is one, and are saved with it.
    */
   List<Session> updateLocationAndGetList() {
      List<Session> sessions = list();
      for (Session session : sessions) {
         if (session.latitude == 0 && session.longitude == 0) {
            Location location = ElementSDK.getLocation(session.timestamp);
            if (location != null) {
               session.latitude = location.getLatitude();
               session.longitude = location.getLongitude();
               save(session);
            }
         }
      }
      return sessions;
   }

   void saveSessionDraft(Session session) {
      drafts.put(session.taskId, session);
   }

   Session getDraft(String taskId) {
      return drafts.get(taskId);
   }

   boolean deleteDraft(String taskId) {
      return drafts.remove(taskId) != null;
   }

   void save(Session session) {
      save(session, true);
   }

   /**
    * A committed session is stored under its taskId (replacing an earlier copy); an uncommitted one
    * is kept as a draft.
    */
   void save(Session session, boolean commit) {
      if (commit) {
         putObjectToMap(PREFS_KEY_SESSION_MAP, session.taskId, session);
      } else {
         saveSessionDraft(session);
      }
   }

   void delete(Session session) {
      Map<String, String> sessions = getMap(PREFS_KEY_SESSION_MAP);
      sessions.remove(session.taskId);
      putValue(PREFS_KEY_SESSION_MAP, sessions);
   }

   /**
    * Stores the draft of taskId as userId's session with the given result; no draft, nothing done.
    */
   synchronized void commitSessionDraft(String taskId, String userId, String status) {
      Session session = getDraft(taskId);
      if (session == null) {
         return;
      }
      session.setUserId(userId);
      session.updateWith(status);
      processDraftSessionPhotos(session, userId);
      save(session, true);
      deleteDraft(taskId);
   }

   /**
    * Moves the draft's photos from the draft folder to the storage folder: a key
    * APP_ID/bucket/.../name becomes APP_ID/bucket/userId/name, or APP_ID/bucket/UNKNOWN_USER_FOLDER/name
    * without a user. The session keeps the keys of the photos moved.
    */
   private void processDraftSessionPhotos(Session session, String userId) {
      String folder = TextUtils.isEmpty(userId) ? UNKNOWN_USER_FOLDER : userId;
      List<String> draftKeys = new ArrayList<>(session.photoKeyExtras);
      session.photoKeyExtras.clear();
      for (String draftKey : draftKeys) {
         File draft = new File(DiskUtils.Dir.DRAFT.getDir(), draftKey);
         String[] segments = draftKey.split(File.separator);
         File dir = FileUtils.getDir(DiskUtils.Dir.STORAGE.getDir(), segments[0], segments[1], folder);
         if (draft.renameTo(new File(dir, draft.getName()))) {
            session.photoKeyExtras.add(FileUtils.path(segments[0], segments[1], folder, draft.getName()));
         }
      }
   }

   SessionDataStore(Context context) {
      // The preferences file is named after the fully qualified class name. Renaming or moving the
      // class would change which stored data is read.
      super(context, SessionDataStore.class.getName());
   }

   static void __scpClassInit() {
      PREFS_KEY_SESSION_MAP = "session_map";
      UNKNOWN_USER_FOLDER = "unknown_user";
      DRAFT_STATUS_SELECTED = "selected";
      DRAFT_STATUS_NOT_SELECTED = "not_selected";
      drafts = new HashMap<>();
   }

   static {
      scp.initialize();
      __scpClassInit();
   }
}
