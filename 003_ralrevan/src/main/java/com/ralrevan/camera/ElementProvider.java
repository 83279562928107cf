package com.ralrevan.camera;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevan.common.log.Logger;
import com.selrifen.jcp.generated.scp;

import java.util.List;

/**
 * ContentProvider that holds an ElementDatabase. Request URIs are routed through the uriMatcher
 * returned by buildUriMatcher.
 */
public class ElementProvider extends ContentProvider {
    private ElementDatabase database;
    private UriMatcher uriMatcher;

    private static int USER_INFO;
    private static int USER_INFO_ID;
    private static int SDK_USER;
    private static int SDK_USER_ID;

    private static String CONTENT_AUTHORITY;
    private static String CONTENT_TYPE;
    private static String CONTENT_ITEM_TYPE;
    public static Uri BASE_CONTENT_URI;

    static Logger LOGGER;

    static {
        scp.initialize();
        __scpClassInit();
    }

    private native UriMatcher buildUriMatcher();

    @Override
    public native boolean onCreate();

    @Nullable
    @Override
    public native String getType(@NonNull Uri uri);

    @Nullable
    @Override
    public native Uri insert(@NonNull Uri uri, ContentValues values);

    /**
     * Takes the open database from the caller, so user and feature values are written through one
     * handle.
     */
    private native long insertUser(SQLiteDatabase db, ContentValues userValues, ContentValues featureValues);

    @Override
    public native int bulkInsert(Uri uri, ContentValues[] values);

    @Override
    public native int update(
        @NonNull Uri uri,
        ContentValues values,
        String selection,
        String[] selectionArgs);

    @Override
    public native int delete(
        @NonNull Uri uri,
        String selection,
        String[] selectionArgs);

    private native String appendDeletedClause(String selection);

    @Nullable
    @Override
    public native Cursor query(
        @NonNull Uri uri,
        String[] projection,
        String selection,
        String[] selectionArgs,
        String sortOrder);

    private static native String getAppIdOrThrow(Uri uri);

    /**
     * This static overload reads the id from a Uri. The instance overload below reads it from
     * ContentValues.
     */
    public static native String getUserId(Uri uri);

    private native String getUserId(ContentValues values);

    private native void notifyObservables(Uri uri);

    private native Cursor setNotificationUriOnCursor(Uri uri, Cursor cursor);

    static native ContentValues filterContentValues(ContentValues contentValues, List<String> columnList);

    private native String appendAppIdClause(String selection, @NonNull String appId);

    static native void __scpClassInit();
}
