/*
 * A public record of an enrolled user: app id, user id, two name parts and string extras,
 * convertible to and from the provider's userInfo columns. enrollNewUser generates a random UUID
 * id and delegates to enrollUser, which copies the given extras and inserts the row through
 * ProviderUtil. buildUri addresses the userInfo path for a whole app or for one of its users.
 */
package com.ralrevan.camera;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevan.common.base.GsonBase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserInfo extends GsonBase {
   public final String appId;
   public final String userId;
   public final String name;
   public final String name2;
   public final Map<String, String> extra;
   static final String EXTRAS = "app_extras";
   static final String NAME2 = "name2";
   static final String NAME1 = "name1";
   static final String USER_ID = "user_id";
   static final String UIC_APP_ID = "app_id";
   /**
    * Literal copies of the column names above; both must change together.
    */
   static final List<String> COLUMN_LIST = Arrays.asList("app_id", "user_id", "name1", "name2", "app_extras");

   public UserInfo(String appId, String userId, String firstName, String lastName) {
      this.appId = appId;
      this.userId = userId;
      this.name = firstName;
      this.name2 = lastName;
      // A new user starts with an empty mutable map that enrollUser fills.
      this.extra = new HashMap();
   }

   public UserInfo(Cursor cursor) {
      this.userId = cursor.getString(cursor.getColumnIndex("user_id"));
      this.appId = cursor.getString(cursor.getColumnIndex("app_id"));
      this.name = cursor.getString(cursor.getColumnIndex("name1"));
      this.name2 = cursor.getString(cursor.getColumnIndex("name2"));
      Gson gson = new Gson();
      Type gsonType = (new TypeToken<Map<String, String>>() {
      }).getType();
      // Gson gives null for a null app_extras column, so extra can be null for a row read from the
      // database.
      this.extra = gson.fromJson(cursor.getString(cursor.getColumnIndex("app_extras")), gsonType);
   }

   public String getFullName() {
      // either name part may be absent
      String first = this.name == null ? "" : this.name;
      String last = this.name2 == null ? "" : this.name2;
      // trim drops the separator when one part is missing: ("Ann", null) gives "Ann", and two null
      // parts give "".
      return (first + " " + last).trim();
   }

   ContentValues getContentValues() {
      ContentValues cv = new ContentValues();
      cv.put("app_id", this.appId);
      cv.put("user_id", this.userId);
      cv.put("name1", this.name);
      cv.put("name2", this.name2);
      cv.put("app_extras", (new Gson()).toJson(this.extra));
      return cv;
   }

   public static UserInfo enrollNewUser(@NonNull Context context, @NonNull String appId, @NonNull String firstName, @Nullable String lastName, @Nullable Map<String, String> extra) {
      return enrollUser(context, appId, SdkUser.generateUniqueId(), firstName, lastName, extra);
   }

   public static UserInfo enrollUser(@NonNull Context context, @NonNull String appId, @NonNull String userId, @NonNull String firstName, @Nullable String lastName, @Nullable Map<String, String> extra) {
      UserInfo userInfo = new UserInfo(appId, userId, firstName, lastName);
      // With null extra the map stays empty. Otherwise the entries are copied, so later changes to
      // the caller's map do not reach this user.
      if (extra != null) {
         userInfo.extra.putAll(extra);
      }

      ProviderUtil.insertUserInfo(context, userInfo);
      return userInfo;
   }

   static Uri buildUri(@NonNull String appId, @Nullable String userId) {
      // Gives BASE/userInfo/appId, with /userId appended only when userId is non-empty.
      Uri.Builder builder = ElementProvider.BASE_CONTENT_URI.buildUpon().appendEncodedPath("userInfo").build().buildUpon().appendEncodedPath(appId);
      if (!TextUtils.isEmpty(userId)) {
         builder.appendEncodedPath(userId);
      }

      return builder.build();
   }
}
