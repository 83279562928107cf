/*
 * Each test resets the ElementSDK singleton, initialises the face SDK, and starts a local
 * dashboard server that holds one API key and key id. It then installs a face licence pointing at
 * that server. Data is prepared through the SDK's own stores: users through UserInfo, deletions
 * through ProviderUtil, sessions through SessionDataStore. DashboardWorker or ServiceDispatcher
 * then sends the data, and the server's recorded users, deletions and sessions are compared with
 * what remains locally. Other tests call the HTTP client builder, CryptoV and DataInspector
 * directly.
 */
package com.ralrevan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.ralrevan.common.base.GsonBase;
import com.ralrevan.dashboard.DashboardServerStandIn;
import com.ralrevan.testing.TestEak;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Dashboard sync, the HTTP client and the health counts behind the licence, against the dashboard
 * server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardSyncTest {

    /**
     * The server is started with this key and key id. Requests from a licence with another key are
     * expected to be refused, as refusedSyncKeepsEverythingForTheNextRun checks.
     */
    private static final String API_KEY = "sync-test-api-key";
    private static final int KEY_ID = 3;

    private Application app;
    private DashboardServerStandIn server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Sets the app's version name to 2.0, which the trained-user test expects to be posted as
        // appVersion.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.0";
        // Clears the SDK singleton so initSDK builds a fresh one for this test's application.
        ReflectionHelpers.setStaticField(ElementSDK.class, "elementSDK", null);
        ElementFaceSDK.initSDK(app);
        server = new DashboardServerStandIn(API_KEY, KEY_ID);
        // The API URL is the address that start returned.
        TestEak.face().key("KEY_API_KEY", API_KEY).key("KEY_API_URL", server.start()).install();
    }

    @After
    public void tearDown() {
        server.stop();
        TestEak.uninstall();
    }

    @Test
    public void dashboardWorkerSendsDeletionUserAndSessionsThenCleansUp() throws Exception {
        String kept = UserInfo.enrollNewUser(app, CameraInternal.APP_ID, "Ann", "Lee", null).userId;
        String gone = UserInfo.enrollNewUser(app, CameraInternal.APP_ID, "Bob", null, null).userId;
        // Bob is deleted after enrolment, which leaves a pending deletion for the worker to send.
        ProviderUtil.deleteUser(app, gone, CameraInternal.APP_ID);
        storeSession(kept, "t-auth", SessionType.AUTHENTICATE);
        // This identification session is stored with no user id.
        storeSession(null, "t-identify", SessionType.IDENTIFY);

        assertEquals(ListenableWorker.Result.success(), runDashboardWorker());

        List<Map<String, Object>> users = server.users();
        assertEquals(1, users.size());
        assertEquals(kept, users.get(0).get("userId"));
        assertEquals("Ann", users.get(0).get("name"));
        assertEquals(1, server.deletions().size());
        assertEquals(gone, server.deletions().get(0).get("userId"));
        // The surviving user is marked as posted and the pending deletion list is emptied. The
        // sessions are removed locally once sent.
        assertTrue(ProviderUtil.getSdkUser(app, kept).isPosted());
        assertTrue(pendingDeletions().isEmpty());

        List<Map<String, Object>> sessions = server.sessions();
        assertEquals(2, sessions.size());
        for (Map<String, Object> session : sessions) {
            boolean identify = "t-identify".equals(session.get("taskId"));
            // Each session's kind and type follow the type it was stored with: IDENTIFY maps to
            // identification, AUTHENTICATE to verification.
            assertEquals(identify ? "identification" : "verification", session.get("kind"));
            assertEquals(identify ? "IDENTIFY" : "AUTHENTICATE", session.get("type"));
        }
        assertEquals(0, new SessionDataStore(app).list().size());
    }

    @Test
    public void refusedSyncKeepsEverythingForTheNextRun() throws Exception {
        String kept = UserInfo.enrollNewUser(app, CameraInternal.APP_ID, "Ann", null, null).userId;
        String gone = UserInfo.enrollNewUser(app, CameraInternal.APP_ID, "Bob", null, null).userId;
        ProviderUtil.deleteUser(app, gone, CameraInternal.APP_ID);
        storeSession(kept, "t1", SessionType.AUTHENTICATE);
        // Reinstalls the licence with the same URL but a key the server does not hold.
        TestEak.face().key("KEY_API_KEY", "another app's key").key("KEY_API_URL", CameraInternal.getApiUrl()).install();

        runDashboardWorker();

        // Nothing reaches the server and nothing is cleared locally: the user stays unposted, the
        // deletion stays pending and the session stays stored.
        assertTrue(server.users().isEmpty() && server.deletions().isEmpty() && server.sessions().isEmpty());
        assertFalse(ProviderUtil.getSdkUser(app, kept).isPosted());
        assertEquals(gone, pendingDeletions().get(0).userId);
        assertEquals(1, new SessionDataStore(app).list().size());
    }

    @Test
    public void trainedUserIsPostedWithItsAppVersionAndLeavesTheQueue() {
        String userId = UserInfo.enrollNewUser(app, CameraInternal.APP_ID, "Ann", null, null).userId;
        ServiceDataStore store = new ServiceDataStore(app);
        // Saving features for the user queues it for sync. DataInspector counts one queued user
        // before syncUsers and none after.
        store.save(store.get(userId), ElementFaceSDK.sFaceMeta, new float[][]{{0.5f, 0.25f}}, "x");
        DataInspector inspector = new DataInspector(app);
        assertEquals(1, inspector.getQueuedUserCount());

        new ServiceDispatcher(app, null).syncUsers();

        assertEquals(0, inspector.getQueuedUserCount());
        // The posted user carries a trained entry with the version name set in setUp and modality
        // FACE.
        Map<?, ?> trained = (Map<?, ?>) server.users().get(0).get("trained");
        assertEquals("2.0", trained.get("appVersion"));
        assertEquals("FACE", trained.get("modality"));
    }

    @Test
    public void postedSessionStaysUntilItsPhotoIsGoneAndIsNotPostedAgain() throws Exception {
        Session session = new Session("FACE", "u1", "t1", SessionType.AUTHENTICATE);
        // The session refers to a photo key whose file exists under STORAGE, and the session stays
        // stored after it is posted.
        session.photoKeyExtras.add("app/auth/u1/t1.jpg");
        File photo = new File(DiskUtils.Dir.STORAGE.getDir(), "app/auth/u1/t1.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1});
        SessionDataStore store = new SessionDataStore(app);
        store.save(session);
        ServiceDispatcher dispatcher = new ServiceDispatcher(app, null);

        dispatcher.syncSessions();
        Map<String, Object> posted = server.sessions().get(0);
        assertEquals(1, store.list().size());

        // A second sync while the photo still exists keeps the session stored.
        dispatcher.syncSessions();
        assertSame(posted, server.sessions().get(0));
        assertEquals(1, store.list().size());
        photo.delete();
        // Once the photo file is gone, the next sync removes the session.
        dispatcher.syncSessions();
        assertEquals(0, store.list().size());
    }

    @Test
    public void httpClientGetsWithQueryAndPostsEncryptedRoundTrip() throws Exception {
        // Stores a configuration for app-7 on the server, then reads it back through a GET with an
        // appId query parameter.
        server.putConfiguration("app-7", Collections.<String, Object>singletonMap("threshold", "0.8"));
        HttpResponse get = CameraInternal.createHttpClientBuilderByPath(CameraInternal.ENDPOINT_GetConfiguration)
                .addQuery("appId", "app-7").doGet();
        assertEquals(200, get.code);
        assertEquals("0.8", GsonBase.toMap(get.body).get("threshold"));

        String users = "[{\"appId\":\"a\",\"userId\":\"u9\"}]";
        // Encrypts the request body and asks for an encrypted response with the same key id. The
        // response body comes back readable, here the list of created user ids.
        HttpResponse post = CameraInternal.createHttpClientBuilderByPath(CameraInternal.ENDPOINT_BulkCreateSdkUsers)
                .enableRequestEncryption(KEY_ID).enableResponseEncryption(KEY_ID).doPost(users);
        assertEquals(200, post.code);
        assertEquals("[\"u9\"]", post.body);
        assertEquals("u9", server.users().get(0).get("userId"));

        // Encrypting with a key id the server does not hold gets a 400 and creates no user.
        HttpResponse wrongKey = CameraInternal.createHttpClientBuilderByPath(CameraInternal.ENDPOINT_BulkCreateSdkUsers)
                .enableRequestEncryption(KEY_ID + 1).doPost("[{\"appId\":\"a\",\"userId\":\"u10\"}]");
        assertEquals(400, wrongKey.code);
        assertEquals(1, server.users().size());
    }

    @Test
    public void cryptoKeysComeFromTheLicenceAndTheKeyId() {
        // Sealed text opens only with the same key id under the same licence API key. Another key
        // id or another licence makes decrypt throw IllegalArgumentException, and with no licence
        // installed encrypt throws IllegalStateException.
        String sealed = CryptoV.encrypt("{\"a\":1}", KEY_ID);
        assertEquals("{\"a\":1}", CryptoV.decrypt(sealed, KEY_ID));
        try {
            CryptoV.decrypt(sealed, KEY_ID + 1);
            fail("decrypted with another key id");
        } catch (IllegalArgumentException expected) {
        }
        TestEak.face().key("KEY_API_KEY", "another app's key").install();
        try {
            CryptoV.decrypt(sealed, KEY_ID);
            fail("decrypted with another licence's key");
        } catch (IllegalArgumentException expected) {
        }
        TestEak.uninstall();
        try {
            CryptoV.encrypt("{}", KEY_ID);
            fail("encrypted without a licence");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void dataInspectorCountsSessionsAndUsersAsTheyAreAdded() {
        // The inspector is created before anything is added, yet its counts reflect the two
        // sessions and the one user stored afterwards.
        DataInspector inspector = new DataInspector(app);
        assertEquals(0, inspector.getSessionCount());
        assertEquals(0, inspector.getDownloadedUserCount());
        storeSession("u1", "t1", SessionType.AUTHENTICATE);
        storeSession("u1", "t2", SessionType.AUTHENTICATE);
        UserInfo.enrollNewUser(app, CameraInternal.APP_ID, "Ann", null, null);
        assertEquals(2, inspector.getSessionCount());
        assertEquals(1, inspector.getDownloadedUserCount());
    }

    private void storeSession(String userId, String taskId, SessionType type) {
        Session session = new Session("FACE", userId, taskId, type);
        // Every helper-stored session carries a USER_VERIFIED outcome.
        session.updateWith(BaseCameraActivity.USER_VERIFIED);
        new SessionDataStore(app).save(session);
    }

    private List<SdkUser> pendingDeletions() {
        List<SdkUser> users = new ArrayList<>();
        // deletionList fills the given list with users still waiting for their deletion to be
        // sent.
        new ServiceDataStore(app).deletionList(users);
        return users;
    }

    private ListenableWorker.Result runDashboardWorker() {
        return TestWorkerBuilder.from(app, DashboardWorker.class, Executors.newSingleThreadExecutor())
                .build().doWork();
    }
}
