/*
 * Serves user records through a ContentProvider: each request Uri is matched to one of four codes,
 * its second path segment gives the app id and an optional third segment gives the user id. Reads
 * go through query against the joined user tables. update and delete first call query to collect
 * the matching user ids, then change rows for each id inside one transaction. Inserts write a
 * userInfo row and a userMeta row together. Writes notify observers of the request Uri unless
 * nothing was inserted or matched, and query registers that same Uri on the cursors it returns.
 */
package com.ralrevan.camera;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevan.camera.ElementDatabase.Tables;
import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;
import com.selrifen.jcp.generated.scp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ContentProvider that holds an ElementDatabase. Request URIs are routed through the uriMatcher
 * returned by buildUriMatcher.
 */
public class ElementProvider extends ContentProvider {
    /**
     * Created in onCreate; both fields stay null until the system calls it.
     */
    private ElementDatabase database;
    private UriMatcher uriMatcher;

    /**
     * Match codes only need to differ from each other and from UriMatcher.NO_MATCH (-1); getType,
     * insert, query and delete use them to tell collection Uris from single-user Uris and userInfo
     * Uris from sdkUser Uris.
     */
    private static int USER_INFO;
    private static int USER_INFO_ID;
    private static int SDK_USER;
    private static int SDK_USER_ID;

    /**
     * Assigned in __scpClassInit, so they hold values only after class initialization has run.
     */
    private static String CONTENT_AUTHORITY;
    private static String CONTENT_TYPE;
    private static String CONTENT_ITEM_TYPE;
    public static Uri BASE_CONTENT_URI;

    static Logger LOGGER;

    static {
        scp.initialize();
        __scpClassInit();
    }

    /**
     * userInfo/<appId>[/<userId>] as UserInfo.buildUri builds them, sdkUser/<appId>[/<userId>] as
     * SdkUser.buildUri does.
     */
    private UriMatcher buildUriMatcher() {
        // "*" matches one path segment of any text, so userInfo/app1 gives USER_INFO and
        // userInfo/app1/user7 gives USER_INFO_ID; the bare authority and deeper paths give
        // NO_MATCH.
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(CONTENT_AUTHORITY, "userInfo/*", USER_INFO);
        matcher.addURI(CONTENT_AUTHORITY, "userInfo/*/*", USER_INFO_ID);
        matcher.addURI(CONTENT_AUTHORITY, "sdkUser/*", SDK_USER);
        matcher.addURI(CONTENT_AUTHORITY, "sdkUser/*/*", SDK_USER_ID);
        return matcher;
    }

    @Override
    public boolean onCreate() {
        database = new ElementDatabase(getContext());
        uriMatcher = buildUriMatcher();
        return true;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        int match = uriMatcher.match(uri);
        // Collection Uris get the dir type,
        // vnd.android.cursor.dir/com.ralrevan.face.provider.user; single-user Uris get the item
        // type.
        if (match == USER_INFO || match == SDK_USER) {
            return CONTENT_TYPE;
        } else if (match == USER_INFO_ID || match == SDK_USER_ID) {
            return CONTENT_ITEM_TYPE;
        }
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    /**
     * The values hold userInfo columns and, from an SdkUser, userMeta columns too. Every user gets
     * a userMeta row; inserting an existing user replaces both rows.
     */
    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        int match = uriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Both filtered sets come from the same values, so a key listed in both column lists is
        // written to both tables.
        long rowId = insertUser(database.getWritableDatabase(), filterContentValues(values, UserInfo.COLUMN_LIST),
            filterContentValues(values, SdkUser.COLUMN_LIST));
        // insertWithOnConflict returns -1 on failure; the caller then gets null and no observer is
        // notified.
        if (rowId == -1) {
            LOGGER.warning("insert failed: {}", uri);
            return null;
        }
        notifyObservables(uri);
        // Cannot throw here, because every matched pattern has at least two segments.
        String appId = getAppIdOrThrow(uri);
        // The returned Uri keeps the request's table family but takes the user id from values, not
        // from the Uri: inserting into userInfo/app1 with user id user7 returns the userInfo Uri
        // for app1 and user7.
        return match == USER_INFO || match == USER_INFO_ID
            ? UserInfo.buildUri(appId, getUserId(values)) : SdkUser.buildUri(appId, getUserId(values));
    }

    /**
     * Takes the open database from the caller, so user and feature values are written through one
     * handle.
     */
    private long insertUser(SQLiteDatabase db, ContentValues userValues, ContentValues featureValues) {
        // When called from bulkInsert, this transaction nests inside the outer one, and its writes
        // commit only when the outermost transaction ends successfully.
        db.beginTransaction();
        try {
            long rowId = db.insertWithOnConflict(Tables.USER_INFO, null, userValues, SQLiteDatabase.CONFLICT_REPLACE);
            // The userMeta row is keyed by the user id from the userInfo values, replacing any id
            // the caller put among the meta columns.
            featureValues.put(SdkUser.USER_ID, getUserId(userValues));
            // Only the userInfo row id is returned, so success is judged by the userInfo insert
            // alone.
            db.insertWithOnConflict(Tables.USER_META, null, featureValues, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
            return rowId;
        } finally {
            // If setTransactionSuccessful was not reached, for example after an exception,
            // endTransaction rolls back both inserts.
            db.endTransaction();
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        if (uriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        SQLiteDatabase db = database.getWritableDatabase();
        int count = 0;
        // One outer transaction covers all users: an exception in any insert rolls back the whole
        // batch, while a -1 result is simply not counted.
        db.beginTransaction();
        try {
            for (ContentValues userValues : values) {
                if (insertUser(db, filterContentValues(userValues, UserInfo.COLUMN_LIST),
                    filterContentValues(userValues, SdkUser.COLUMN_LIST)) != -1) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Observers are told once per batch, and not at all when nothing was inserted.
        if (count > 0) {
            notifyObservables(uri);
        }
        return count;
    }

    /**
     * Updates the users that query finds for the same Uri and selection, each table with its own
     * columns of values.
     */
    @Override
    public int update(
        @NonNull Uri uri,
        ContentValues values,
        String selection,
        String[] selectionArgs) {
        String appId = getAppIdOrThrow(uri);
        // The ids come from query with the same Uri, so a userInfo Uri skips users marked deleted.
        List<String> userIds = queryUserIds(uri, selection, selectionArgs);
        ContentValues userValues = filterContentValues(values, UserInfo.COLUMN_LIST);
        ContentValues featureValues = filterContentValues(values, SdkUser.COLUMN_LIST);
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            for (String userId : userIds) {
                // SQLiteDatabase.update rejects empty values, so a table is only touched when
                // values has some of its columns.
                if (userValues.size() > 0) {
                    // userInfo rows are matched by app id and user id, userMeta rows by user id
                    // alone.
                    db.update(Tables.USER_INFO, userValues, UserInfo.UIC_APP_ID + " = ? AND " + UserInfo.USER_ID + " = ?",
                        new String[]{appId, userId});
                }
                if (featureValues.size() > 0) {
                    db.update(Tables.USER_META, featureValues, SdkUser.USER_ID + " = ?", new String[]{userId});
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (!userIds.isEmpty()) {
            notifyObservables(uri);
        }
        // Returns the number of users matched, even when values held no known column and nothing
        // was written.
        return userIds.size();
    }

    /**
     * A userInfo Uri marks the users deleted (they drop out of userInfo queries and wait for the
     * dashboard); an sdkUser Uri removes their rows.
     */
    @Override
    public int delete(
        @NonNull Uri uri,
        String selection,
        String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        String appId = getAppIdOrThrow(uri);
        // Users already marked deleted are not found through a userInfo Uri, so deleting them
        // again returns 0; an sdkUser Uri still finds them and removes their rows.
        List<String> userIds = queryUserIds(uri, selection, selectionArgs);
        ContentValues deleted = new ContentValues();
        // For userInfo Uris only this flag is set, and the rows stay in both tables.
        deleted.put(SdkUser.IS_DELETED, 1);
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            for (String userId : userIds) {
                if (match == SDK_USER || match == SDK_USER_ID) {
                    db.delete(Tables.USER_INFO, UserInfo.UIC_APP_ID + " = ? AND " + UserInfo.USER_ID + " = ?",
                        new String[]{appId, userId});
                    db.delete(Tables.USER_META, SdkUser.USER_ID + " = ?", new String[]{userId});
                } else {
                    db.update(Tables.USER_META, deleted, SdkUser.USER_ID + " = ?", new String[]{userId});
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (!userIds.isEmpty()) {
            notifyObservables(uri);
        }
        return userIds.size();
    }

    /** The ids of the users that query finds for the Uri and selection. */
    private List<String> queryUserIds(Uri uri, String selection, String[] selectionArgs) {
        List<String> userIds = new ArrayList<>();
        // An unknown Uri makes query throw UnsupportedOperationException here, before update or
        // delete writes anything.
        Cursor cursor = query(uri, new String[]{UserInfo.USER_ID}, selection, selectionArgs, null);
        while (cursor.moveToNext()) {
            userIds.add(cursor.getString(0));
        }
        cursor.close();
        return userIds;
    }

    private String appendDeletedClause(String selection) {
        // IFNULL counts a user whose flag is null, such as one with no userMeta row, as not
        // deleted.
        String clause = "IFNULL(um." + SdkUser.IS_DELETED + ", 0) = 0";
        // The caller's selection is parenthesised so an OR inside it cannot escape the added
        // condition.
        return TextUtils.isEmpty(selection) ? clause : "(" + selection + ") AND " + clause;
    }

    /**
     * Reads the userInfo-userMeta join of the Uri's app (and user). userInfo Uris leave out
     * deleted users and give the userInfo columns unless a projection is given.
     */
    @Nullable
    @Override
    public Cursor query(
        @NonNull Uri uri,
        String[] projection,
        String selection,
        String[] selectionArgs,
        String sortOrder) {
        int match = uriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Placeholders bind in order: the caller's arguments, then appId, then the user id,
        // matching the order in which the clauses are appended.
        List<String> args = new ArrayList<>();
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        String appId = getAppIdOrThrow(uri);
        selection = appendAppIdClause(selection, appId);
        args.add(appId);
        String userId = getUserId(uri);
        if (userId != null) {
            // For userInfo/app1/user7 with selection s and args [a], the final selection is ((s)
            // AND ui.<app id> = ? AND ui.<user id> = ?) AND IFNULL(um.<deleted flag>, 0) = 0,
            // bound to [a, app1, user7].
            selection += " AND ui." + UserInfo.USER_ID + " = ?";
            args.add(userId);
        }
        if (match == USER_INFO || match == USER_INFO_ID) {
            selection = appendDeletedClause(selection);
            if (projection == null) {
                // A null projection on an sdkUser Uri returns every column of the join.
                projection = UserInfo.COLUMN_LIST.toArray(new String[0]);
            }
        }
        Cursor cursor = database.getReadableDatabase().query(Tables.SDK_USER, projection, selection,
            args.toArray(new String[0]), null, null, sortOrder);
        // Registering the request Uri lets cursor holders hear the notifyChange calls that writes
        // make on the same Uri.
        return setNotificationUriOnCursor(uri, cursor);
    }

    private static String getAppIdOrThrow(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) {
            throw new IllegalArgumentException("No app id in uri: " + uri);
        }
        return segments.get(1);
    }

    /**
     * This static overload reads the id from a Uri. The instance overload below reads it from
     * ContentValues.
     */
    public static String getUserId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Null for collection Uris such as sdkUser/app1.
        return segments.size() > 2 ? segments.get(2) : null;
    }

    private String getUserId(ContentValues values) {
        // Null when values has no user id.
        return values.getAsString(UserInfo.USER_ID);
    }

    private void notifyObservables(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private Cursor setNotificationUriOnCursor(Uri uri, Cursor cursor) {
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    static ContentValues filterContentValues(ContentValues contentValues, List<String> columnList) {
        // The copy is filtered while the original's key set is iterated, so removing keys does not
        // disturb the loop and the caller's values are left unchanged; keys {userId, foo} with a
        // list holding only userId leave {userId}.
        ContentValues filtered = new ContentValues(contentValues);
        for (String key : contentValues.keySet()) {
            if (!columnList.contains(key)) {
                filtered.remove(key);
            }
        }
        return filtered;
    }

    /**
     * The clause ends in a placeholder: the caller binds appId as the next selection argument.
     */
    private String appendAppIdClause(String selection, @NonNull String appId) {
        // ui is the userInfo alias used throughout the query's clauses.
        String clause = "ui." + UserInfo.UIC_APP_ID + " = ?";
        return TextUtils.isEmpty(selection) ? clause : "(" + selection + ") AND " + clause;
    }

    static void __scpClassInit() {
        USER_INFO = 100;
        USER_INFO_ID = 101;
        SDK_USER = 200;
        SDK_USER_ID = 201;
        CONTENT_AUTHORITY = "com.ralrevan.face.provider";
        CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + ".user";
        CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + ".user";
        BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
        LOGGER = LogUtils.getLogger();
    }
}
