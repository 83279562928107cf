package com.ralrevan.camera;

import com.amazonaws.services.s3.AmazonS3Client;
import com.selrifen.jcp.generated.scp;

import java.io.File;
import java.util.List;
import java.util.Map;

class S3ClientBuilder {
  static String AWS_T_TAG;

  // S3 transfer time out
  private static int DEFAULT_TIMEOUT_MS;

  private S3ClientBuilder instance;

  private AwsClient awsClient;

  String bucket;
  String key;
  String contentType;
  File file;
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

  static native S3ClientBuilder getInstance(Map<String, Object> keysAndTiming);

  /**
   * Setters return the builder so calls can be chained.
   */
  native S3ClientBuilder setBucket(String bucket);

  native S3ClientBuilder setUploader(String key, File file);

  native S3ClientBuilder setUploader(String key, String contentType, byte[] data);

  native S3ClientBuilder setDownloader(String key);

  private native S3TransferReceipt.Result validate();

  private native S3TransferReceipt.Result validateUpload();

  private native S3TransferReceipt.Result validateHasModified();

  /**
   * Upload and download use the bucket, key and payload set earlier.
   */
  native S3TransferReceipt doUpload();

  native S3TransferReceipt doDownload();

  native List<String> list(String prefix);

  native S3TransferReceipt.Result isModified(File file, String key);

  native S3TransferReceipt.Result exists(String key);

  static native AmazonS3Client init(final AwsClient awsClient, final Map<String, Object> keysAndTiming);

  static native void __scpClassInit();
}
