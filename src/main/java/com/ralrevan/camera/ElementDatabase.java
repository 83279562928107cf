/*
 * Creates and upgrades the SQLite database through `SQLiteOpenHelper`. There is a `userInfo` table
 * unique per app and user id, and a `userMeta` table with flags plus a feature column and an extra
 * column per modality. An upgrade keeps users, adds missing modality columns, clears every stored
 * feature, and records the versions in preferences as `"old:new"`. `getVersionUpgradeSignal` reads
 * that record back and can clear it.
 */
package com.ralrevan.camera;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

import com.ralrevan.common.PrefsManager;
import com.selrifen.jcp.generated.scp;

import java.util.ArrayList;
import java.util.List;

/**
 * Manage the Element database tables.
 */
public class ElementDatabase extends SQLiteOpenHelper {

    private static String T_TAG;
    /**
     * Raising this number makes `SQLiteOpenHelper` call `onUpgrade` the next time an older
     * database is opened.
     */
    private static int DATABASE_VERSION;
    private static String DATABASE_NAME;
    private Context context;
    private static String VERSION_DELIMITER;
    private static String VERSION_UPGRADE_SIGNAL;

    static {
        scp.initialize();
        __scpClassInit();
    }

    /**
     * One feature column (BLOB) and one extra column (TEXT) per modality, each led by a comma.
     */
    private static String createModalityFeatureColumnsForDb() {
        StringBuilder columns = new StringBuilder();
        // For two modalities with columns `a`, `b` and extras `ax`, `bx`, this gives `", a BLOB,
        // ax TEXT, b BLOB, bx TEXT"`. `MODALITY_EXTRA_COLUMNS` must be at least as long as
        // `MODALITY_COLUMNS`.
        for (int i = 0; i < SdkUser.MODALITY_COLUMNS.length; i++) {
            columns.append(", ").append(SdkUser.MODALITY_COLUMNS[i]).append(" BLOB, ")
                .append(SdkUser.MODALITY_EXTRA_COLUMNS[i]).append(" TEXT");
        }
        return columns.toString();
    }

    public interface Tables {
        String USER_INFO = "userInfo";
        String USER_META = "userMeta";

        /**
         * Joins {@link Tables#USER_INFO} with {@link Tables#USER_META} on the user id.
         */
        String SDK_USER = "userInfo AS ui LEFT OUTER JOIN userMeta AS um ON (ui.user_id = um.sdk_user_id)";
    }

    public ElementDatabase(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // The `UNIQUE` pair lets one user id exist once per app id.
        db.execSQL("CREATE TABLE " + Tables.USER_INFO + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + UserInfo.UIC_APP_ID + " TEXT NOT NULL, "
            + UserInfo.USER_ID + " TEXT NOT NULL, "
            + UserInfo.NAME1 + " TEXT, "
            + UserInfo.NAME2 + " TEXT, "
            + UserInfo.EXTRAS + " TEXT, "
            + "UNIQUE (" + UserInfo.UIC_APP_ID + ", " + UserInfo.USER_ID + "))");
        db.execSQL("CREATE TABLE " + Tables.USER_META + " ("
            + SdkUser.USER_ID + " TEXT PRIMARY KEY, "
            + SdkUser.EXTRAS + " TEXT, "
            + SdkUser.IS_POSTED + " INTEGER NOT NULL DEFAULT 0, "
            + SdkUser.IS_DELETED + " INTEGER NOT NULL DEFAULT 0, "
            + SdkUser.NEED_TO_UPDATE_EXTRA_INFO + " INTEGER NOT NULL DEFAULT 0"
            + createModalityFeatureColumnsForDb() + ")");
    }

    /**
     * Users stay. Modality columns the older schema lacks are added; stored features of the older
     * models are removed, and the versions are left as a signal for getVersionUpgradeSignal.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        List<String> columns = new ArrayList<>();
        // Existing column names are read first, because SQLite's `ADD COLUMN` fails for a column
        // that already exists.
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + Tables.USER_META + ")", null);
        while (cursor.moveToNext()) {
            columns.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        cursor.close();
        for (int i = 0; i < SdkUser.MODALITY_COLUMNS.length; i++) {
            if (!columns.contains(SdkUser.MODALITY_COLUMNS[i])) {
                db.execSQL("ALTER TABLE " + Tables.USER_META + " ADD COLUMN " + SdkUser.MODALITY_COLUMNS[i] + " BLOB");
            }
            if (!columns.contains(SdkUser.MODALITY_EXTRA_COLUMNS[i])) {
                db.execSQL("ALTER TABLE " + Tables.USER_META + " ADD COLUMN " + SdkUser.MODALITY_EXTRA_COLUMNS[i] + " TEXT");
            }
        }
        // Runs on every upgrade and after the columns are added, so the update can name each
        // modality column.
        removeAllUserFeatures(db);
        PrefsManager.getInstance(context).putValue(VERSION_UPGRADE_SIGNAL, oldVersion + VERSION_DELIMITER + newVersion);
    }

    private void removeAllUserFeatures(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < SdkUser.MODALITY_COLUMNS.length; i++) {
            values.putNull(SdkUser.MODALITY_COLUMNS[i]);
            values.putNull(SdkUser.MODALITY_EXTRA_COLUMNS[i]);
        }
        // With no `WHERE` clause, every row's features and extras become `NULL`.
        db.update(Tables.USER_META, values, null, null);
    }

    @Nullable
    static int[] getVersionUpgradeSignal(Context context, final boolean remove) {
        PrefsManager prefs = PrefsManager.getInstance(context);
        String signal = prefs.getStringValue(VERSION_UPGRADE_SIGNAL, null);
        if (signal == null) {
            return null;
        }
        if (remove) {
            // The signal is cleared before parsing, so a removed signal is gone even if the parse
            // below throws.
            prefs.putValue(VERSION_UPGRADE_SIGNAL, (String) null);
        }
        // For example, the signal `"5:6"` gives `{5, 6}`.
        String[] versions = signal.split(VERSION_DELIMITER);
        return new int[]{Integer.parseInt(versions[0]), Integer.parseInt(versions[1])};
    }

    static void __scpClassInit() {
        T_TAG = "ElementDatabase";
        DATABASE_VERSION = 6;
        DATABASE_NAME = "element.db";
        VERSION_DELIMITER = ":";
        VERSION_UPGRADE_SIGNAL = "element_db_version_upgrade_signal";
    }
}
