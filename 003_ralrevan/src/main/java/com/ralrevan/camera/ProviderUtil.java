package com.ralrevan.camera;

import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrifen.jcp.generated.scp;

import java.util.List;

public class ProviderUtil {

  private static int MAX_QUERY_DEPTH;

  static {
    // Runs once when the class loads, before any native method here can be called. scp.initialize
    // comes ahead of the class-specific init.
    scp.initialize();
    __scpClassInit();
  }

  static native SdkUser getSdkUser(@NonNull final Context context, @NonNull String userId);

  static native boolean deleteUser(@NonNull final Context context, @NonNull String userId);

  static native void deleteAllUsers(@NonNull final Context context);

  /**
   * The overload with ContentValues also takes database values. This one takes only the user.
   */
  static native int updateSdkUser(Context context, @NonNull final SdkUser sdkUser);

  static native void insertSdkUser(@NonNull final Context context, @NonNull final SdkUser sdkUser);

  static native int updateSdkUser(Context context, @NonNull final SdkUser sdkUser, final ContentValues databaseValues);

  static native void insertSdkUser(Context context, @NonNull final SdkUser sdkUser,
                                   final ContentValues databaseValues);

  /**
   * Overloads fetch by a list of ids, all users, or a selection string.
   */
  static native List<SdkUser> getSdkUsers(Context context, List<String> userIds);

  static native List<SdkUser> getSdkUsers(Context context);

  static native List<SdkUser> getSdkUsers(Context context, String selection);

  private static native String getUserIdListSelection(List<String> userIds);

  static native boolean isUserEnrolled(@NonNull Context context, String userId, BaseModelMeta modelMeta);

  static native EnrollStatus getEnrollStatus(@NonNull Context context, String userId, BaseModelMeta modelMeta);

  /**
   * Nullable, so callers must handle a null result.
   */
  @Nullable
  static native float[][] getFeatures2d(@NonNull Context context, @NonNull String userId, @NonNull BaseModelMeta modelMeta);

  @Nullable
  static native float[] getFeatures(@NonNull Context context, @NonNull String userId, @NonNull BaseModelMeta modelMeta);

  @Nullable
  static native float[] getAvgFaceFeatures_CRITICAL(@NonNull Context context, @NonNull String userId,
                                                    @NonNull BaseModelMeta modelMeta);

  @Nullable
  static native byte[] getFeatureBytes(@NonNull Context context, @NonNull String userId,
                                       @NonNull BaseModelMeta modelMeta);

  /**
   * Public variants take a title in addition to the user id. The package-private ones work on
   * SdkUser.
   */
  public static native boolean userExist(@NonNull Context context, @NonNull String userId, @NonNull String title);

  public static native UserInfo getUser(@NonNull Context context, @NonNull String userId,
                                        @NonNull String title);

  public static native boolean deleteUser(@NonNull Context context, @NonNull String userId, @NonNull String title);

  public static native void deleteAllUsers(@NonNull final Context context, @NonNull String title);

  public static native int updateUserInfo(@NonNull Context context, @NonNull UserInfo userInfo);

  public static native void insertUserInfo(@NonNull Context context, @NonNull UserInfo userInfo);

  public static native List<UserInfo> getUsers(@NonNull Context context, @NonNull String title,
                                               String selection);

  static native void __scpClassInit();
}
