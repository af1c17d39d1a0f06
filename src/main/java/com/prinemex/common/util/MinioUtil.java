/*
 * Wraps one MinIO client in static state so code anywhere can upload, delete and build URLs for
 * objects in one configured bucket. When Spring constructs the component, the constructor fills
 * the static endpoint, bucket name and client and makes sure the bucket exists, so the upload,
 * delete and URL methods depend on that constructor having run first. Uploads push a byte array
 * with its exact length, and failures are logged and turned into null or false rather than thrown.
 * imageContentType sniffs a few image headers so callers can pick a content type before uploading.
 */
package com.prinemex.common.util;

import io.minio.BucketExistsArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * MinIO 对象存储工具（静态方法），地址、密钥、桶名来自配置 minio.*；桶不存在时启动时创建
 */
@Component
public class MinioUtil {

    private static final Logger log = LoggerFactory.getLogger(MinioUtil.class);

    /**
     * Shared by every caller and assigned only in the constructor, so the static upload and delete
     * methods use whatever client the last constructed instance built.
     */
    private static MinioClient client;
    private static String endpoint;
    private static String bucketName;

    public MinioUtil(@Value("${minio.endpoint}") String endpoint,
                     @Value("${minio.access-key}") String accessKey,
                     @Value("${minio.secret-key}") String secretKey,
                     @Value("${minio.bucket}") String bucket) {
        MinioUtil.endpoint = endpoint.replaceAll("/+$", "");
        MinioUtil.bucketName = bucket;
        // 空闲连接 4 秒后丢弃，早于服务端关闭空闲连接，避免复用已断开的连接
        OkHttpClient http = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(5, 4, TimeUnit.SECONDS)).build();
        MinioUtil.client = MinioClient.builder().endpoint(MinioUtil.endpoint).credentials(accessKey, secretKey)
                .httpClient(http).build();
        try {
            // A failed check or create is only logged, so startup continues; later uploads against
            // a missing bucket then fail and return null.
            if (!client.bucketExists(BucketExistsArgs.builder().bucket(bucket).build())) {
                client.makeBucket(MakeBucketArgs.builder().bucket(bucket).build());
                log.info("[MinioUtil] 已创建存储桶 {}", bucket);
            }
        } catch (Exception e) {
            log.warn("[MinioUtil] 检查存储桶失败（{}）：{}", MinioUtil.endpoint, e.getMessage());
        }
    }

    /** 上传流，成功返回对象名，失败返回 null */
    public static String upload(InputStream inputStream, String objectName, String contentType) {
        try {
            // The whole stream is read into memory so its exact length can be passed on. The
            // stream is not closed here, so the caller keeps ownership of it.
            return uploadFile(objectName, inputStream.readAllBytes(), contentType);
        } catch (Exception e) {
            log.error("[MinioUtil] 读取上传数据失败: {}", objectName, e);
            return null;
        }
    }

    /** 上传字节，成功返回对象名，失败返回 null */
    public static String uploadFile(String objectName, byte[] bytes, String contentType) {
        try {
            // The size comes from the array length, and a part size of -1 lets the client choose
            // the part size itself.
            client.putObject(PutObjectArgs.builder().bucket(bucketName).object(objectName)
                    .stream(new ByteArrayInputStream(bytes), bytes.length, -1)
                    .contentType(contentType).build());
            // The same name that was passed in is returned, not a URL; callers use getFileUrl to
            // build the address.
            return objectName;
        } catch (Exception e) {
            log.error("[MinioUtil] 上传失败: {}", objectName, e);
            return null;
        }
    }

    public static boolean deleteFile(String objectName) {
        try {
            client.removeObject(RemoveObjectArgs.builder().bucket(bucketName).object(objectName).build());
            return true;
        } catch (Exception e) {
            log.error("[MinioUtil] 删除失败: {}", objectName, e);
            return false;
        }
    }

    /** 按文件头识别图片（png、jpeg、gif、webp、ico），返回其 Content-Type；不是这些图片时返回 null */
    public static String imageContentType(byte[] bytes) {
        // Checks run in this order and the first match wins. bytes must not be null, because
        // startsWith reads its length.
        if (startsWith(bytes, 0, 0x89, 'P', 'N', 'G')) {
            return "image/png";
        }
        if (startsWith(bytes, 0, 0xFF, 0xD8, 0xFF)) {
            return "image/jpeg";
        }
        if (startsWith(bytes, 0, 'G', 'I', 'F', '8')) {
            return "image/gif";
        }
        // WebP needs the RIFF tag at offset 0 and the WEBP tag at offset 8, so an array shorter
        // than 12 bytes never matches.
        if (startsWith(bytes, 0, 'R', 'I', 'F', 'F') && startsWith(bytes, 8, 'W', 'E', 'B', 'P')) {
            return "image/webp";
        }
        return startsWith(bytes, 0, 0, 0, 1, 0) ? "image/x-icon" : null;
    }

    /**
     * The length guard turns a short array into a plain false: a 3-byte array tested against a
     * 4-value header returns false instead of indexing past the end.
     */
    private static boolean startsWith(byte[] bytes, int from, int... head) {
        if (bytes.length < from + head.length) {
            return false;
        }
        for (int i = 0; i < head.length; i++) {
            // Java bytes are signed, so masking with 0xFF maps, for example, byte -119 to 137
            // before it is compared with the int value 0x89.
            if ((bytes[from + i] & 0xFF) != head[i]) {
                return false;
            }
        }
        return true;
    }

    /** 访问地址：endpoint/bucket/objectName */
    public static String getFileUrl(String objectName) {
        return endpoint + "/" + bucketName + "/" + objectName;
    }

    public static String getBucketName() {
        return bucketName;
    }

    public static String getEndpoint() {
        return endpoint;
    }
}
