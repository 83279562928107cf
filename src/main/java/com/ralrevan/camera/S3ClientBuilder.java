/*
 * Collects the bucket, key, content type and payload for one S3 or MinIO transfer, then passes
 * itself to an AwsClient for the transfer. Callers get an instance from getInstance, chain the
 * setters, then call doUpload, doDownload, exists or isModified. Each of these runs validate
 * first, and if a check fails it returns that result without calling the client. The static init
 * builds the AmazonS3Client from the licence map with a 30000 ms connection and socket timeout.
 * Fields persist between calls, so each operation uses whatever the earlier setters left.
 */
package com.ralrevan.camera;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.ralrevan.common.bytes.ComIOUtils;
import com.ralrevan.common.log.TimeLogger;
import com.ralrevan.common.text.ComTextUtils;
import com.selrifen.jcp.generated.scp;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

class S3ClientBuilder {
  static String AWS_T_TAG;

  // S3 transfer time out
  private static int DEFAULT_TIMEOUT_MS;

  /**
   * Always this same builder, so every setter returns the object the caller already holds.
   */
  private S3ClientBuilder instance;

  /**
   * Built in the constructor from the same map. validate reports INVALID_CLIENT when it is null.
   */
  private AwsClient awsClient;

  String bucket;
  String key;
  String contentType;
  File file;
  /**
   * Upload payload. setDownloader clears it, and the file-based setUploader fills it from the
   * file.
   */
  byte[] data;

  static {
    scp.initialize();
    __scpClassInit();
  }

  /**
   * Private, so instances come only from getInstance.
   */
  private S3ClientBuilder(Map<String, Object> keysAndTiming) {
    awsClient = new AwsClient(keysAndTiming);
    // Keeps a reference to itself in the instance field.
    instance = this;
  }

  static S3ClientBuilder getInstance(Map<String, Object> keysAndTiming) {
    return new S3ClientBuilder(keysAndTiming);
  }

  /**
   * Setters return the builder so calls can be chained.
   */
  S3ClientBuilder setBucket(String bucket) {
    this.bucket = bucket;
    return instance;
  }

  /**
   * The file's bytes are read here; a missing or unreadable file leaves data null.
   */
  S3ClientBuilder setUploader(String key, File file) {
    this.key = key;
    this.file = file;
    this.contentType = FileExt.getContentType(key);
    // Cleared before the read so that a failed read cannot leave an earlier payload in place.
    // validateUpload then reports INVALID_UPLOAD.
    this.data = null;
    try {
      this.data = ComIOUtils.getDataFromInputStream(new FileInputStream(file));
    } catch (Exception e) {
      TimeLogger.log(AWS_T_TAG, "setUploader {} | {}", file, e.getMessage());
    }
    return instance;
  }

  S3ClientBuilder setUploader(String key, String contentType, byte[] data) {
    this.key = key;
    // Clearing the file stops validateUpload from checking a file left over from an earlier
    // setUploader call.
    this.file = null;
    this.contentType = contentType;
    this.data = data;
    return instance;
  }

  S3ClientBuilder setDownloader(String key) {
    this.key = key;
    this.contentType = null;
    this.data = null;
    return instance;
  }

  private S3TransferReceipt.Result validate() {
    if (awsClient == null) return S3TransferReceipt.Result.INVALID_CLIENT;
    if (ComTextUtils.isEmptyOrWhitespace(bucket)) return S3TransferReceipt.Result.ERROR_MISSING_BUCKET;
    if (ComTextUtils.isEmptyOrWhitespace(key)) return S3TransferReceipt.Result.ERROR_MISSING_KEY;
    // STARTED here only means that every check passed. Callers compare against it to decide
    // whether to continue.
    return S3TransferReceipt.Result.STARTED;
  }

  private S3TransferReceipt.Result validateUpload() {
    S3TransferReceipt.Result result = validate();
    if (result != S3TransferReceipt.Result.STARTED) return result;
    if (ComTextUtils.isEmptyOrWhitespace(contentType)) return S3TransferReceipt.Result.ERROR_MISSING_CONTENT_TYPE;
    // Order matters here. A missing file also leaves data null, so checking the file first reports
    // INVALID_FILE instead of INVALID_UPLOAD.
    if (file != null && !file.exists()) return S3TransferReceipt.Result.INVALID_FILE;
    if (data == null) return S3TransferReceipt.Result.INVALID_UPLOAD;
    return S3TransferReceipt.Result.STARTED;
  }

  private S3TransferReceipt.Result validateHasModified() {
    S3TransferReceipt.Result result = validate();
    if (result != S3TransferReceipt.Result.STARTED) return result;
    // The modification check compares against a local file, so a null file is rejected before the
    // client is asked.
    if (file == null) return S3TransferReceipt.Result.INVALID_FILE;
    return S3TransferReceipt.Result.STARTED;
  }

  /**
   * Upload and download use the bucket, key and payload set earlier.
   */
  S3TransferReceipt doUpload() {
    S3TransferReceipt.Result result = validateUpload();
    if (result != S3TransferReceipt.Result.STARTED) return new S3TransferReceipt(result);
    awsClient.print("UPLOAD", this);
    ObjectMetadata metadata = new ObjectMetadata();
    metadata.setContentType(contentType);
    // The length is taken from the byte array, which validateUpload has already confirmed is
    // non-null.
    metadata.setContentLength(data.length);
    return awsClient.upload(this, metadata);
  }

  S3TransferReceipt doDownload() {
    S3TransferReceipt.Result result = validate();
    if (result != S3TransferReceipt.Result.STARTED) return new S3TransferReceipt(result);
    awsClient.print("DOWNLOAD", this);
    return awsClient.download(this);
  }

  List<String> list(String prefix) {
    // Unlike the other operations, list calls the client without running validate first.
    return awsClient.listKeys(this, prefix);
  }

  S3TransferReceipt.Result isModified(File file, String key) {
    // Overwrites the builder's file and key, so a later doUpload or doDownload uses these values
    // unless the setters run again.
    this.file = file;
    this.key = key;
    S3TransferReceipt.Result result = validateHasModified();
    if (result != S3TransferReceipt.Result.STARTED) return result;
    return awsClient.isModified(this);
  }

  S3TransferReceipt.Result exists(String key) {
    this.key = key;
    S3TransferReceipt.Result result = validate();
    if (result != S3TransferReceipt.Result.STARTED) return result;
    return awsClient.exists(this);
  }

  /**
   * Reads from the licence map: "s3Type" (AwsClient.AWS or AwsClient.MINIO), "s3AccessKey",
   * "s3SecretKey", "s3Region" (AWS; us-east-1 when absent) and "s3Endpoint" (MinIO, path-style
   * requests to it).
   */
  static AmazonS3Client init(final AwsClient awsClient, final Map<String, Object> keysAndTiming) {
    awsClient.s3Type = (String) keysAndTiming.get("s3Type");
    awsClient.endpoint = (String) keysAndTiming.get("s3Endpoint");
    awsClient.s3Region = (String) keysAndTiming.get("s3Region");
    if (ComTextUtils.isEmptyOrWhitespace(awsClient.s3Region)) {
      // An empty or whitespace-only region falls back to the SDK's default region name.
      awsClient.s3Region = Regions.DEFAULT_REGION.getName();
    }
    ClientConfiguration config = new ClientConfiguration();
    config.setConnectionTimeout(DEFAULT_TIMEOUT_MS);
    config.setSocketTimeout(DEFAULT_TIMEOUT_MS);
    BasicAWSCredentials credentials = new BasicAWSCredentials(
        (String) keysAndTiming.get("s3AccessKey"), (String) keysAndTiming.get("s3SecretKey"));
    AmazonS3Client s3Client = new AmazonS3Client(credentials, Region.getRegion(awsClient.s3Region), config);
    if (AwsClient.MINIO.equals(awsClient.s3Type)) {
      s3Client.setEndpoint(awsClient.endpoint);
      // Path-style access puts the bucket name in the URL path rather than in the host name.
      s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
      // MinIO has no accelerate mode: this keeps AwsClient.upload from changing the options.
      awsClient.accelerationBuckets.add(AwsClient.MINIO);
    }
    return s3Client;
  }

  static void __scpClassInit() {
    // Assigned from the static block after scp.initialize, so these values are set before any
    // instance or init call.
    AWS_T_TAG = "AwsClient";
    DEFAULT_TIMEOUT_MS = 30000;
  }
}
