/*
 * Wraps a single AmazonS3Client for upload, download, key listing and change checks against
 * S3-compatible storage. Each operation takes an S3ClientBuilder that supplies the bucket, key,
 * data or local file. Transfer operations return an S3TransferReceipt whose result reports
 * success, timeout or exception. The check operations return a bare Result value. The client and
 * its options are shared by every call on one instance.
 */
package com.ralrevan.camera;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.ralrevan.common.bytes.ComIOUtils;
import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;
import com.ralrevan.common.log.TimeLogger;
import com.ralrevan.common.text.ComTextUtils;

import java.io.ByteArrayInputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

class AwsClient {

    static final String AWS = "aws";
    static final String MINIO = "minio";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Buckets listed here get accelerate mode on upload. If the MINIO marker is in the list,
     * upload leaves the client options untouched.
     */
    final List<String> accelerationBuckets = new ArrayList<>();
    private final AmazonS3Client s3Client;
    String s3Type;
    String endpoint;
    String s3Region;

    AwsClient(Map<String, Object> eak) {
        s3Client = S3ClientBuilder.init(this, eak);
    }

    S3TransferReceipt upload(S3ClientBuilder builder, ObjectMetadata metadata) {
        S3TransferReceipt receipt = new S3TransferReceipt();
        // Status of s3 type supports acceleration or not
        if (!accelerationBuckets.contains(MINIO)) {
            // Check if bucket supports acceleration
            if (accelerationBuckets.contains(builder.bucket)) {
                s3Client.setS3ClientOptions(S3ClientOptions.builder().setAccelerateModeEnabled(true).build());
                // The receipt records, through this tag, that the upload went through the
                // accelerated endpoint.
                receipt.tags.put("acceleration", "1");
            } else {
                s3Client.setS3ClientOptions(S3ClientOptions.builder().setAccelerateModeEnabled(false).build());
            }
        }
        try {
            PutObjectRequest putRequest = new PutObjectRequest(builder.bucket, builder.key, new ByteArrayInputStream(builder.data), metadata);
            s3Client.putObject(putRequest);
            receipt.result = S3TransferReceipt.Result.SUCCESSFUL;
        } catch (Exception e) {
            receipt.result = S3TransferReceipt.Result.EXCEPTION;
            LOGGER.error("AWS#UPLOAD {}", e, e.getMessage());
        }
        return receipt;
    }

    S3TransferReceipt download(S3ClientBuilder builder) {
        S3TransferReceipt receipt = new S3TransferReceipt();
        try {
            //Get object
            GetObjectRequest getRequest = new GetObjectRequest(builder.bucket, builder.key);
            S3Object s3Object = s3Client.getObject(getRequest);
            receipt.result = S3TransferReceipt.Result.SUCCESSFUL;
            // The result is set before the content is read. If reading the stream throws, the
            // catch below overwrites the result.
            receipt.data = ComIOUtils.getDataFromInputStream(s3Object.getObjectContent());
        } catch (Exception e) {
            // A failure counts as a timeout when its cause is a SocketTimeoutException, or when
            // its message contains "timeout" in any case. For example, "Connect TIMEOUT" matches.
            if (e.getCause() instanceof SocketTimeoutException || (e.getMessage() != null && e.getMessage().toLowerCase().contains("timeout"))) {
                receipt.result = S3TransferReceipt.Result.TIMEOUT;
            } else {
                receipt.result = S3TransferReceipt.Result.EXCEPTION;
            }
            LOGGER.error("AWS#DOWNLOAD {}", e, e.getMessage());
        }
        return receipt;
    }

    final List<String> listKeys(S3ClientBuilder builder, String prefix) {
        List<String> keys = new ArrayList<>();
        // Asks for at most 8 keys per request. The loop below keeps requesting pages until the
        // result is no longer truncated, so the returned list holds every matching key.
        ListObjectsV2Request req = new ListObjectsV2Request().withBucketName(builder.bucket).withMaxKeys(8);
        // A null or blank prefix lists the whole bucket.
        if (!ComTextUtils.isEmptyOrWhitespace(prefix)) {
            req.withPrefix(prefix);
        }
        ListObjectsV2Result result;
        do {
            result = s3Client.listObjectsV2(req);
            for (S3ObjectSummary objectSummary : result.getObjectSummaries()) {
                keys.add(objectSummary.getKey());
            }
            // The continuation token from each page is fed into the next request. Without it, the
            // same first page would be requested again.
            req.setContinuationToken(result.getNextContinuationToken());
        } while (result.isTruncated());
        return keys;
    }

    /**
     * Compares a local file with its remote key. A missing local file or missing key gives
     * INVALID_FILE. A size difference or a remote copy newer than the file gives KEY_UPDATED.
     * Anything else gives KEY_NO_CHANGE.
     */
    S3TransferReceipt.Result isModified(S3ClientBuilder builder) {
        // check file exists
        if (!builder.file.exists()) return S3TransferReceipt.Result.INVALID_FILE;
        // check key exists
        if (exists(builder) != S3TransferReceipt.Result.EXISTS) return S3TransferReceipt.Result.INVALID_FILE;
        // Get metadata information
        ObjectMetadata metadata = s3Client.getObjectMetadata(builder.bucket, builder.key);
        if (metadata != null && metadata.getLastModified() != null) {
            Date keyLastModified = metadata.getLastModified();
            Date fileDate = new Date(builder.file.lastModified());
            TimeLogger.log("AwsClient", "keyLen: {} | fileLen: {}", metadata.getContentLength(), builder.file.length());
            // Size is checked first. With lengths of 2048 on the key and 1024 on the file, the
            // result is KEY_UPDATED whatever the dates say.
            if (metadata.getContentLength() != builder.file.length()) return S3TransferReceipt.Result.KEY_UPDATED;
            TimeLogger.log("AwsClient", "keyDate: {} | fileDate: {}", keyLastModified, fileDate);
            // Equal sizes with a remote last-modified later than the file's mtime still count as
            // updated. An equal or older remote date gives KEY_NO_CHANGE.
            if (keyLastModified.after(fileDate)) return S3TransferReceipt.Result.KEY_UPDATED;
            return S3TransferReceipt.Result.KEY_NO_CHANGE;
        }
        return S3TransferReceipt.Result.INVALID_FILE;
    }

    /**
     * Treats the key as present only when its metadata carries a last-modified date. A missing
     * date and any error from the request both give NOT_AVAILABLE.
     */
    S3TransferReceipt.Result exists(S3ClientBuilder builder) {
        try {
            // Get metadata information
            ObjectMetadata metadata = s3Client.getObjectMetadata(builder.bucket, builder.key);
            if (metadata != null && metadata.getLastModified() != null) {
                return S3TransferReceipt.Result.EXISTS;
            }
            return S3TransferReceipt.Result.NOT_AVAILABLE;
        } catch (Exception e) {
            LOGGER.error("exists#onError {}", e, e.getMessage());
            return S3TransferReceipt.Result.NOT_AVAILABLE;
        }
    }

    /**
     * The location line shows the region for AWS and the endpoint for MinIO. For any other type
     * only the key line is logged.
     */
    void print(String op, S3ClientBuilder builder) {
        if (AWS.equals(s3Type)) {
            TimeLogger.log("AwsClient", "{}-{} | {} @ {}", s3Type.toUpperCase(), op, builder.bucket, s3Region);
        } else if (MINIO.equals(s3Type)) {
            TimeLogger.log("AwsClient", "{}-{} | {} @ {}", s3Type.toUpperCase(), op, builder.bucket, endpoint);
        }
        if (builder.contentType != null) {
            TimeLogger.log("AwsClient", "{} - {}", builder.key, builder.contentType);
        } else {
            TimeLogger.log("AwsClient", "{}", builder.key);
        }
    }
}
