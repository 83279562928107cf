/*
 * Starts one in-memory S3-compatible server for the whole class: a jclouds transient blob store
 * served by S3Proxy on a free local port with fixed credentials. Before each test, the face
 * licence is installed with that endpoint and those keys. Buckets are created inside each test and
 * deleted after it. CloudWorker is run directly with TestWorkerBuilder, and results are read back
 * through the SDK's own S3ClientBuilder and checked against the local files left.
 */
package com.ralrevan.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.ralrevan.testing.TestEak;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Cloud upload behind the licence, against s3proxy (transient store) on 127.0.0.1 reached as the
 * licence's MinIO endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudUploadTest {

    private static BlobStoreContext storeContext;
    private static BlobStore store;
    private static S3Proxy proxy;

    private Application app;

    @BeforeClass
    public static void startS3() throws Exception {
        storeContext = ContextBuilder.newBuilder("transient").credentials("id", "cred")
                .build(BlobStoreContext.class);
        store = storeContext.getBlobStore();
        // Port 0 lets the system pick a free port; getPort later gives the one actually bound,
        // which setUp puts in the licence.
        proxy = S3Proxy.builder().blobStore(store).endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "test-access", "test-secret").build();
        // The loop that follows waits for the STARTED state before any test uses the proxy.
        proxy.start();
        while (!"STARTED".equals(proxy.getState())) Thread.sleep(10);
    }

    @AfterClass
    public static void stopS3() throws Exception {
        proxy.stop();
        storeContext.close();
    }

    @Before
    public void setUp() {
        nu.pattern.OpenCV.loadLocally();
        app = RuntimeEnvironment.getApplication();
        CameraInternal.init(app);
        DiskUtils.init(app);
        TestEak.face()
                .put("s3Type", AwsClient.MINIO)
                .put("s3Endpoint", "http://127.0.0.1:" + proxy.getPort())
                .put("s3AccessKey", "test-access")
                .put("s3SecretKey", "test-secret")
                .install();
    }

    @After
    public void tearDown() {
        TestEak.uninstall();
        // Deleting every bucket along with its objects keeps one test's uploads from showing up in
        // the next.
        for (StorageMetadata bucket : store.list()) {
            store.deleteContainer(bucket.getName());
        }
    }

    @Test
    public void cloudWorkerUploadsLgsFilesAndASessionPhotoThenDeletesThem() throws Exception {
        store.createContainerInLocation(null, "lgs");
        // Both target buckets exist here; the missing-bucket test creates only lgs.
        store.createContainerInLocation(null, CameraInternal.getAuthBucket());
        File photo = writeLgsFilesAndASessionPhoto();
        byte[] photoBytes = Files.readAllBytes(photo.toPath());

        // doWork runs the worker synchronously on the test thread and returns its result.
        assertEquals(ListenableWorker.Result.success(), runCloudWorker());

        S3ClientBuilder s3 = CameraInternal.getS3ClientBuilder();
        // The expected key joins the app id with auth, the user id and the file name.
        String photoKey = CameraInternal.APP_ID + "/auth/user-1/photo.jpg";
        assertEquals(Collections.singletonList(photoKey), s3.setBucket(CameraInternal.getAuthBucket()).list(null));
        assertArrayEquals(photoBytes, s3.setDownloader(photoKey).doDownload().data);
        // The two analytics flushes end up as a single lgs object holding both events.
        List<String> lgsKeys = s3.setBucket("lgs").list(null);
        assertEquals(1, lgsKeys.size());
        String events = new String(s3.setDownloader(lgsKeys.get(0)).doDownload().data);
        assertTrue(events, events.contains("USER_VERIFIED") && events.contains("USER_ENROLLED"));
        // After successful uploads, the local photo and every LGS file are deleted.
        assertFalse(photo.exists());
        assertEquals(0, DiskUtils.Dir.LGS.getDir().list().length);
    }

    @Test
    public void anUploadToAMissingBucketLeavesTheFileInPlace() throws Exception {
        store.createContainerInLocation(null, "lgs");
        File photo = writeLgsFilesAndASessionPhoto();

        // The worker still reports success when the auth bucket is missing. The photo stays on
        // disk while the LGS upload goes through.
        assertEquals(ListenableWorker.Result.success(), runCloudWorker());

        assertTrue(photo.exists());
        assertEquals(1, CameraInternal.getS3ClientBuilder().setBucket("lgs").list(null).size());
    }

    @Test
    public void isModifiedTellsAChangedLocalFileFromAnUnchangedOne() throws Exception {
        store.createContainerInLocation(null, "enroll");
        S3ClientBuilder s3 = CameraInternal.getS3ClientBuilder().setBucket("enroll");
        // Uploads a small JSON object, then writes the downloaded bytes to a local file so both
        // copies start identical.
        assertTrue(s3.setUploader("app/k.txt", FileExt.TXT.mimeType, "{\"a\":1}".getBytes()).doUpload().isSuccessful());
        File local = new File(app.getFilesDir(), "k.txt");
        Files.write(local.toPath(), s3.setDownloader("app/k.txt").doDownload().data);
        assertEquals(S3TransferReceipt.Result.KEY_NO_CHANGE, s3.isModified(local, "app/k.txt"));
        Files.write(local.toPath(), "{\"a\":22}".getBytes());
        // Changing the local content turns the result from KEY_NO_CHANGE into KEY_UPDATED.
        assertEquals(S3TransferReceipt.Result.KEY_UPDATED, s3.isModified(local, "app/k.txt"));
    }

    /**
     * Two analytics flushes and a photo saved the way an authentication saves its session's frames.
     */
    private File writeLgsFilesAndASessionPhoto() throws InterruptedException {
        AnalyticsUtils.log(AnalyticsUtils.LGS_LV_INFO, "VERIFY", "USER_VERIFIED");
        AnalyticsUtils.endLog();
        // A 2 ms pause between the two flushes; the assertion below expects two LGS files.
        Thread.sleep(2);
        AnalyticsUtils.log(AnalyticsUtils.LGS_LV_INFO, "ENROLL", "USER_ENROLLED");
        AnalyticsUtils.endLog();
        assertEquals(2, DiskUtils.Dir.LGS.getDir().list().length);
        // A 64x48 BGR frame of one colour is written as JPEG under the auth bucket. The returned
        // path is resolved against STORAGE.
        Mat frame = new Mat(48, 64, CvType.CV_8UC3, new Scalar(30, 90, 200));
        String path = new IOUtils.OutputBuilder(CameraInternal.getAuthBucket())
                .exec(FileExt.JPG.ext, frame, "user-1", "photo");
        return new File(DiskUtils.Dir.STORAGE.getDir(), path);
    }

    private ListenableWorker.Result runCloudWorker() {
        return TestWorkerBuilder.from(app, CloudWorker.class, Executors.newSingleThreadExecutor()).build().doWork();
    }
}
