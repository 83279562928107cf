package com.ralrevan.camera;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

import com.selrifen.jcp.generated.scp;

/**
 * Manage the Element database tables.
 */
public class ElementDatabase extends SQLiteOpenHelper {

    /**
     * Static fields have no initializer and read as null or zero until assigned.
     */
    private static String T_TAG;
    private static int DATABASE_VERSION;
    private static String DATABASE_NAME;
    private Context context;
    private static String VERSION_DELIMITER;
    private static String VERSION_UPGRADE_SIGNAL;

    static {
        scp.initialize();
        __scpClassInit();
    }

    private static native String createModalityFeatureColumnsForDb();

    /**
     * In SDK_USER the LEFT OUTER JOIN keeps every userInfo row; users with no userMeta row get
     * null um columns.
     */
    public interface Tables {
        String USER_INFO = "userInfo";
        String USER_META = "userMeta";

        /**
         * Joins {@link Tables#USER_INFO} with {@link Tables#USER_META} on the user id.
         */
        String SDK_USER = "userInfo AS ui LEFT OUTER JOIN userMeta AS um ON (ui.user_id = um.sdk_user_id)";
    }

    public ElementDatabase(final Context context) {
        // Fixed to element.db at schema version 6. Raising the number makes SQLiteOpenHelper call
        // onUpgrade the next time an older database is opened.
        super(context, "element.db", null, 6);
        this.context = context;
    }

    @Override
    public native void onCreate(final SQLiteDatabase db);

    @Override
    public native void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion);

    private native void removeAllUserFeatures(SQLiteDatabase db);

    /**
     * May return null, so callers must check the result.
     */
    @Nullable
    static native int[] getVersionUpgradeSignal(Context context, final boolean remove);

    static native void __scpClassInit();
}
