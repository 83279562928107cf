/*
 * Reads and writes face-SDK users through the app's ContentResolver, building each uri from an app
 * id and an optional user id. The package-private methods work on SdkUser rows, taking the app id
 * from CameraInternal.APP_ID or else the context's package. They also decode feature blobs into
 * float arrays and work out an enrollment status. The public methods take an explicit app id and
 * work on UserInfo rows. Every query closes its cursor before returning, and MAX_QUERY_DEPTH, set
 * to 500 by the static initializer, caps how many ids go into one IN query.
 */
package com.ralrevan.camera;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrifen.jcp.generated.scp;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProviderUtil {

  /**
   * Must be positive, because getSdkUsers(Context, List) steps through the ids by this amount.
   */
  private static int MAX_QUERY_DEPTH;

  static {
    scp.initialize();
    __scpClassInit();
  }

  /**
   * The package-private calls work on the users of the SDK's app: CameraInternal.APP_ID, or the
   * context's package before init.
   */
  private static String getAppId(Context context) {
    return CameraInternal.APP_ID != null ? CameraInternal.APP_ID : context.getPackageName();
  }

  static SdkUser getSdkUser(@NonNull final Context context, @NonNull String userId) {
    List<SdkUser> users = getSdkUsers(context, SdkUser.buildUri(getAppId(context), userId), null, null);
    // Only the first row is returned, and null when the user is not found.
    return users.isEmpty() ? null : users.get(0);
  }

  /**
   * Removes the user's rows (a public deleteUser only marks the user deleted).
   */
  static boolean deleteUser(@NonNull final Context context, @NonNull String userId) {
    // Returns true when the provider reports at least one row removed.
    return context.getContentResolver().delete(SdkUser.buildUri(getAppId(context), userId), null, null) > 0;
  }

  static void deleteAllUsers(@NonNull final Context context) {
    // A null user id builds the app-wide uri, so every user of the app is deleted.
    context.getContentResolver().delete(SdkUser.buildUri(getAppId(context), null), null, null);
  }

  static int updateSdkUser(Context context, @NonNull final SdkUser sdkUser) {
    return updateSdkUser(context, sdkUser, null);
  }

  static void insertSdkUser(@NonNull final Context context, @NonNull final SdkUser sdkUser) {
    insertSdkUser(context, sdkUser, null);
  }

  static int updateSdkUser(Context context, @NonNull final SdkUser sdkUser, final ContentValues databaseValues) {
    // The extra database values are merged after the user's own values, so they win on a shared
    // key.
    ContentValues values = sdkUser.getContentValues();
    if (databaseValues != null) {
      values.putAll(databaseValues);
    }
    return context.getContentResolver().update(SdkUser.buildUri(sdkUser.appId, sdkUser.userId), values, null, null);
  }

  static void insertSdkUser(Context context, @NonNull final SdkUser sdkUser,
                                   final ContentValues databaseValues) {
    ContentValues values = sdkUser.getContentValues();
    if (databaseValues != null) {
      values.putAll(databaseValues);
    }
    context.getContentResolver().insert(SdkUser.buildUri(sdkUser.appId, sdkUser.userId), values);
  }

  /**
   * Overloads fetch by a list of ids, all users, or a selection string. The ids go to the provider
   * MAX_QUERY_DEPTH at a time, each as a selection argument.
   */
  static List<SdkUser> getSdkUsers(Context context, List<String> userIds) {
    List<SdkUser> users = new ArrayList<>();
    // For example, 1200 ids make three queries of 500, 500 and 200 ids, each with a matching IN
    // (?,...) selection. An empty list makes no query and returns an empty list.
    for (int i = 0; i < userIds.size(); i += MAX_QUERY_DEPTH) {
      List<String> part = userIds.subList(i, Math.min(i + MAX_QUERY_DEPTH, userIds.size()));
      users.addAll(getSdkUsers(context, SdkUser.buildUri(getAppId(context), null), getUserIdListSelection(part),
          part.toArray(new String[0])));
    }
    return users;
  }

  static List<SdkUser> getSdkUsers(Context context) {
    // The cast selects the String overload, and a null selection returns all of the app's users.
    return getSdkUsers(context, (String) null);
  }

  static List<SdkUser> getSdkUsers(Context context, String selection) {
    return getSdkUsers(context, SdkUser.buildUri(getAppId(context), null), selection, null);
  }

  private static List<SdkUser> getSdkUsers(Context context, Uri uri, String selection, String[] selectionArgs) {
    List<SdkUser> users = new ArrayList<>();
    Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
    while (cursor.moveToNext()) {
      // Each row becomes one SdkUser, in cursor order.
      users.add(SdkUser.getInstanceFromDb(cursor));
    }
    cursor.close();
    return users;
  }

  private static String getUserIdListSelection(List<String> userIds) {
    // For three ids this gives ui.<user id column> IN (?,?,?). The ids themselves go in as
    // selection arguments, not into the string.
    return "ui." + UserInfo.USER_ID + " IN (" + TextUtils.join(",", Collections.nCopies(userIds.size(), "?")) + ")";
  }

  static boolean isUserEnrolled(@NonNull Context context, String userId, BaseModelMeta modelMeta) {
    return getEnrollStatus(context, userId, modelMeta) == EnrollStatus.ENROLLED;
  }

  /**
   * ENROLLED when the user's features of the modality were made by the meta's model version,
   * OUTDATED when by another one.
   */
  static EnrollStatus getEnrollStatus(@NonNull Context context, String userId, BaseModelMeta modelMeta) {
    // The checks run in order: omitted modality, then stored features, then the version column. A
    // missing blob therefore gives NOT_ENROLLED whatever the version is.
    if (SdkUser.isOmittedModalityInDb(modelMeta)) {
      return EnrollStatus.OMITTED;
    }
    if (getFeatureBytes(context, userId, modelMeta) == null) {
      return EnrollStatus.NOT_ENROLLED;
    }
    Cursor cursor = context.getContentResolver().query(UserInfo.buildUri(getAppId(context), userId),
        new String[]{SdkUser.MODALITY_EXTRA_COLUMNS[modelMeta.modality.ordinal()]}, null, null, null);
    // A user who has features but no version value compares unequal and counts as OUTDATED.
    String version = cursor.moveToFirst() ? cursor.getString(0) : null;
    cursor.close();
    return modelMeta.version.equals(version) ? EnrollStatus.ENROLLED : EnrollStatus.OUTDATED;
  }

  @Nullable
  static float[][] getFeatures2d(@NonNull Context context, @NonNull String userId, @NonNull BaseModelMeta modelMeta) {
    byte[] bytes = getFeatureBytes(context, userId, modelMeta);
    if (bytes == null) {
      return null;
    }
    // As SdkUser.getContentValues wrote them: row count, row length, the rows.
    ByteBuffer buffer = ByteBuffer.wrap(bytes);
    // The two getInt calls run left to right, so the first int is the row count and the second the
    // row length. A 3x128 blob starts with 3, then 128, then 384 floats in row order.
    float[][] features = new float[buffer.getInt()][buffer.getInt()];
    for (float[] row : features) {
      for (int i = 0; i < row.length; i++) {
        row[i] = buffer.getFloat();
      }
    }
    return features;
  }

  @Nullable
  static float[] getFeatures(@NonNull Context context, @NonNull String userId, @NonNull BaseModelMeta modelMeta) {
    float[][] features = getFeatures2d(context, userId, modelMeta);
    if (features == null) {
      return null;
    }
    // Rows are copied end to end using the first row's length. For example, 3 rows of 128 make 384
    // floats, and zero rows make an empty array.
    int length = features.length == 0 ? 0 : features[0].length;
    float[] flat = new float[features.length * length];
    for (int i = 0; i < features.length; i++) {
      System.arraycopy(features[i], 0, flat, i * length, length);
    }
    return flat;
  }

  /**
   * The mean of the user's stored feature vectors.
   */
  @Nullable
  static float[] getAvgFaceFeatures_CRITICAL(@NonNull Context context, @NonNull String userId,
                                                    @NonNull BaseModelMeta modelMeta) {
    float[][] features = getFeatures2d(context, userId, modelMeta);
    if (features == null || features.length == 0) {
      return null;
    }
    // Each element adds value divided by the row count, so rows [1, 3] and [3, 5] give [2, 4].
    // Zero rows return null before this point.
    float[] average = new float[features[0].length];
    for (float[] row : features) {
      for (int i = 0; i < average.length; i++) {
        average[i] += row[i] / features.length;
      }
    }
    return average;
  }

  /**
   * The user's feature column of the modality; null for an unknown or deleted user or none stored.
   */
  @Nullable
  static byte[] getFeatureBytes(@NonNull Context context, @NonNull String userId,
                                       @NonNull BaseModelMeta modelMeta) {
    // An empty or null id returns null without querying.
    if (TextUtils.isEmpty(userId)) {
      return null;
    }
    Cursor cursor = context.getContentResolver().query(UserInfo.buildUri(getAppId(context), userId),
        new String[]{SdkUser.MODALITY_COLUMNS[modelMeta.modality.ordinal()]}, null, null, null);
    // Only the modality's feature column is requested. No row gives null.
    byte[] bytes = cursor.moveToFirst() ? cursor.getBlob(0) : null;
    cursor.close();
    return bytes;
  }

  /**
   * Public variants take an app id in addition to the user id. The package-private ones work on
   * SdkUser.
   */
  public static boolean userExist(@NonNull Context context, @NonNull String userId, @NonNull String appId) {
    return getUser(context, userId, appId) != null;
  }

  /**
   * Deleted users are not found.
   */
  public static UserInfo getUser(@NonNull Context context, @NonNull String userId,
                                        @NonNull String appId) {
    if (TextUtils.isEmpty(userId)) {
      return null;
    }
    Cursor cursor = context.getContentResolver().query(UserInfo.buildUri(appId, userId), null, null, null, null);
    // Only the first row is turned into a UserInfo.
    UserInfo userInfo = cursor.moveToFirst() ? new UserInfo(cursor) : null;
    cursor.close();
    return userInfo;
  }

  /**
   * Marks the user deleted: it is no longer found, and the dashboard sync deletes it there.
   */
  public static boolean deleteUser(@NonNull Context context, @NonNull String userId, @NonNull String appId) {
    return context.getContentResolver().delete(UserInfo.buildUri(appId, userId), null, null) > 0;
  }

  public static void deleteAllUsers(@NonNull final Context context, @NonNull String appId) {
    context.getContentResolver().delete(UserInfo.buildUri(appId, null), null, null);
  }

  /**
   * Stores the names and extras; the dashboard sync posts the user again.
   */
  public static int updateUserInfo(@NonNull Context context, @NonNull UserInfo userInfo) {
    ContentValues values = userInfo.getContentValues();
    // The update flag is added on top of the user's own values.
    values.put(SdkUser.NEED_TO_UPDATE_EXTRA_INFO, 1);
    return context.getContentResolver().update(UserInfo.buildUri(userInfo.appId, userInfo.userId), values, null, null);
  }

  public static void insertUserInfo(@NonNull Context context, @NonNull UserInfo userInfo) {
    context.getContentResolver().insert(UserInfo.buildUri(userInfo.appId, userInfo.userId), userInfo.getContentValues());
  }

  /**
   * The users of app appId matching selection (null for all).
   */
  public static List<UserInfo> getUsers(@NonNull Context context, @NonNull String appId,
                                               String selection) {
    List<UserInfo> users = new ArrayList<>();
    Cursor cursor = context.getContentResolver().query(UserInfo.buildUri(appId, null), null, selection, null, null);
    while (cursor.moveToNext()) {
      users.add(new UserInfo(cursor));
    }
    cursor.close();
    return users;
  }

  static void __scpClassInit() {
    // Runs from the static block, before any method can read the limit.
    MAX_QUERY_DEPTH = 500;
  }
}
