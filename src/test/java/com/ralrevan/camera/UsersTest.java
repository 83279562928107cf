/*
 * Exercises user records kept behind the face content provider: enrolment through UserInfo,
 * lookups, updates and deletes through ProviderUtil, and listing through the provider's userInfo
 * URI. Users are kept per app id, so one app's users never show up under another. Features saved
 * by ServiceDataStore decide the enrol status, and an ElementDatabase upgrade keeps users but
 * drops their features and leaves a signal with both version numbers.
 */
package com.ralrevan.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UsersTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * An app's users through the public API and the provider's URI: listed, found, updated,
     * deleted; another app's users stay apart.
     */
    @Test
    public void usersOfAnAppAreListedFoundUpdatedAndDeleted() {
        // enrollNewUser generates the user id, which the test reads back from ann.userId, while
        // enrollUser takes the id as an argument.
        UserInfo ann = UserInfo.enrollNewUser(context, "app.one", "Ann", "Lee",
            Collections.singletonMap("branch", "north"));
        UserInfo.enrollUser(context, "app.one", "bob", "Bob", null, null);
        UserInfo.enrollUser(context, "app.two", "carl", "Carl", null, null);

        Set<String> listed = new HashSet<>();
        // The path userInfo/<app id> lists only that app's rows, and each row is rebuilt with the
        // UserInfo(Cursor) constructor.
        Cursor cursor = context.getContentResolver().query(
            Uri.parse("content://com.ralrevan.face.provider/userInfo/app.one"), null, null, null, null);
        while (cursor.moveToNext()) {
            listed.add(new UserInfo(cursor).userId);
        }
        cursor.close();
        assertEquals(new HashSet<>(Arrays.asList(ann.userId, "bob")), listed);

        UserInfo found = ProviderUtil.getUser(context, ann.userId, "app.one");
        assertEquals("Ann Lee", found.getFullName());
        assertEquals("north", found.extra.get("branch"));

        // A new UserInfo with the same app and user id replaces the names and the extra map;
        // updateUserInfo reports one row changed.
        UserInfo renamed = new UserInfo("app.one", ann.userId, "Anna", "Li");
        renamed.extra.put("branch", "south");
        assertEquals(1, ProviderUtil.updateUserInfo(context, renamed));
        found = ProviderUtil.getUser(context, ann.userId, "app.one");
        assertEquals("Anna Li", found.getFullName());
        assertEquals("south", found.extra.get("branch"));

        assertTrue(ProviderUtil.deleteUser(context, ann.userId, "app.one"));
        assertFalse(ProviderUtil.userExist(context, ann.userId, "app.one"));
        assertTrue(ProviderUtil.userExist(context, "bob", "app.one"));
        // After the delete only bob remains under app.one, while carl is still found under app.two
        // only.
        assertEquals(1, ProviderUtil.getUsers(context, "app.one", null).size());
        assertFalse(ProviderUtil.userExist(context, "carl", "app.one"));
        assertTrue(ProviderUtil.userExist(context, "carl", "app.two"));
    }

    @Test
    public void unknownUriIsRefused() {
        try {
            // Any path other than userInfo makes the provider throw UnsupportedOperationException
            // with a message starting "Unknown uri".
            context.getContentResolver().query(
                Uri.parse("content://com.ralrevan.face.provider/sessions/app.one"), null, null, null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
            assertTrue(expected.getMessage().startsWith("Unknown uri"));
        }
    }

    /**
     * No features: not enrolled; features stored: ENROLLED, their mean readable; features of
     * another model version: OUTDATED; a deleted user: not enrolled and listed for the dashboard.
     */
    @Test
    public void enrolStatusFollowsTheStoredFeatures() {
        String app = context.getPackageName();
        // isEnrolled takes no app id, so CameraInternal.APP_ID is set to the app the users are
        // enrolled under.
        CameraInternal.APP_ID = app;
        // The meta carries model version fe_001; features saved under any other version count as
        // outdated.
        BaseModelMeta meta = BaseModelMeta.initModality("face", "fe_001");
        UserInfo ann = UserInfo.enrollUser(context, app, "ann", "Ann", null, null);
        assertFalse(ElementFaceSDK.isEnrolled(context, "ann"));
        assertNull(ProviderUtil.getFeatures2d(context, "ann", meta));

        ServiceDataStore store = new ServiceDataStore(context);
        // Two feature rows {1,2} and {3,4} average column by column to {(1+3)/2, (2+4)/2} = {2,
        // 3}.
        store.save(SdkUser.getInstance(ann), meta, new float[][]{{1, 2}, {3, 4}}, "fe_001");
        assertTrue(ElementFaceSDK.isEnrolled(context, "ann"));
        assertArrayEquals(new float[]{2, 3}, ProviderUtil.getAvgFaceFeatures_CRITICAL(context, "ann", meta), 0f);

        // Saving again under fe_000 makes the stored version differ from the meta's fe_001, giving
        // OUTDATED.
        store.save(SdkUser.getInstance(ann), meta, new float[][]{{1, 2}}, "fe_000");
        assertEquals(EnrollStatus.OUTDATED, ProviderUtil.getEnrollStatus(context, "ann", meta));

        ProviderUtil.deleteUser(context, "ann", app);
        assertEquals(EnrollStatus.NOT_ENROLLED, ProviderUtil.getEnrollStatus(context, "ann", meta));
        List<SdkUser> deleted = new ArrayList<>();
        // deletionList fills the given list with users deleted from the store, here ann.
        store.deletionList(deleted);
        assertEquals("ann", deleted.get(0).userId);
    }

    @Test
    public void anUpgradedDatabaseKeepsItsUsersButNotTheirFeatures() {
        String app = context.getPackageName();
        CameraInternal.APP_ID = app;
        BaseModelMeta meta = BaseModelMeta.initModality("face", "fe_001");
        UserInfo ann = UserInfo.enrollUser(context, app, "ann", "Ann", null, null);
        new ServiceDataStore(context).save(SdkUser.getInstance(ann), meta, new float[][]{{1, 2}}, "fe_001");

        ElementDatabase database = new ElementDatabase(context);
        // onUpgrade is called directly from version 5 to 6 on the real database.
        database.onUpgrade(database.getWritableDatabase(), 5, 6);
        database.close();
        assertTrue(ProviderUtil.userExist(context, "ann", app));
        assertFalse(ElementFaceSDK.isEnrolled(context, "ann"));
        // The first read, with true, returns the old and new versions {5, 6}; the following read,
        // with false, gives null.
        assertArrayEquals(new int[]{5, 6}, ElementDatabase.getVersionUpgradeSignal(context, true));
        assertNull(ElementDatabase.getVersionUpgradeSignal(context, false));
    }
}
