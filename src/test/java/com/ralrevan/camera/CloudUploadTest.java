package com.ralrevan.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Cloud upload behind the licence, against s3proxy (transient store) on 127.0.0.1 reached as MinIO.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudUploadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BlobStoreContext storeContext;
    private BlobStore store;
    private S3Proxy proxy;
    private java.util.Map<String, Object> eak;

    @Before
    public void setUp() throws Exception {
        storeContext = ContextBuilder.newBuilder("transient").credentials("id", "cred")
                .build(BlobStoreContext.class);
        store = storeContext.getBlobStore();
        proxy = S3Proxy.builder().blobStore(store).endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "test-access", "test-secret").build();
        proxy.start();
        while (!"STARTED".equals(proxy.getState())) Thread.sleep(10);
        eak = new java.util.HashMap<>();
        eak.put("s3Type", AwsClient.MINIO);
        eak.put("s3Endpoint", "http://127.0.0.1:" + proxy.getPort());
        eak.put("s3AccessKey", "test-access");
        eak.put("s3SecretKey", "test-secret");
    }

    @After
    public void tearDown() throws Exception {
        proxy.stop();
        storeContext.close();
    }

    @Test
    public void isModifiedTellsAChangedLocalFileFromAnUnchangedOne() throws Exception {
        store.createContainerInLocation(null, "auth");
        S3ClientBuilder s3 = S3ClientBuilder.getInstance(eak).setBucket("auth");
        byte[] bytes = "{\"a\":1}".getBytes();
        assertEquals(S3TransferReceipt.Result.SUCCESSFUL,
                s3.setUploader("app/k.txt", FileExt.TXT.mimeType, bytes).doUpload().result);
        File local = folder.newFile("k.txt");
        byte[] downloaded = s3.setDownloader("app/k.txt").doDownload().data;
        assertArrayEquals(bytes, downloaded);
        Files.write(local.toPath(), downloaded);
        assertEquals(S3TransferReceipt.Result.KEY_NO_CHANGE, s3.isModified(local, "app/k.txt"));
        Files.write(local.toPath(), "{\"a\":22}".getBytes(), StandardOpenOption.TRUNCATE_EXISTING);
        assertEquals(S3TransferReceipt.Result.KEY_UPDATED, s3.isModified(local, "app/k.txt"));
    }
}
