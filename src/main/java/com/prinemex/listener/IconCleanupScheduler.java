/*
 * Deletes objects under the icons/ prefix of the MinIO bucket that no icon record's logoUrl points
 * to. At bean initialisation a daemon Timer runs executeCleanup 10 minutes after start and then
 * every 24 hours. manualCleanup runs the same method on the caller's thread, and an AtomicBoolean
 * lets only one run proceed at a time. A run collects the referenced object names from the
 * repository, lists the bucket through a MinioClient read by reflection from MinioUtil, and
 * deletes the set difference. If the repository query fails the run aborts, so an empty in-use set
 * is never mistaken for "nothing referenced".
 */
package com.prinemex.listener;

import com.prinemex.common.dal.repository.IconRepository;
import com.prinemex.common.util.MinioUtil;

import io.minio.ListObjectsArgs;
import io.minio.MinioClient;
import io.minio.Result;
import io.minio.messages.Item;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Icon 图片清理定时任务
 * 每 1 天执行一次，清理 MinIO 中不再被数据库引用的无用 Icon 图片文件
 *
 * 工作原理：
 * 1. 查询数据库中所有 icons 表记录的 logoUrl
 * 2. 从 logoUrl 提取 objectName（icons/xxx.jpg），与 MinIO 中的对象列表比对
 * 3. 删除 MinIO 中没有数据库记录引用的孤立文件
 *
 * 配置参数：
 * - INITIAL_DELAY: 首次执行延迟时间（毫秒）
 * - PERIOD: 执行间隔时间（毫秒）
 */
@Component
public class IconCleanupScheduler {

    private static final Logger log = LoggerFactory.getLogger(IconCleanupScheduler.class);

    /**
     * The only source of referenced logo URLs; its contents decide which stored files survive a
     * run.
     */
    private final IconRepository iconRepository;
    /**
     * Non-null only between start and stop, and used as the marker for "already started".
     */
    private Timer timer;
    /**
     * Shared by the timer thread and any manualCleanup caller, so only one cleanup can be deleting
     * at a time; it is reset in the finally block.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);

    // ========== 配置参数 ==========
    /** 首次执行延迟：10 分钟后执行首次清理（毫秒） */
    private static final long INITIAL_DELAY_MS = 10 * 60 * 1000L;

    /** 执行间隔：1 天（毫秒） */
    private static final long PERIOD_MS = 24 * 60 * 60 * 1000L;

    /** MinIO 中 icons 目录的路径前缀 */
    private static final String ICONS_PREFIX = "icons/";

    /** 文件保留天数 */
    private static final int RETENTION_DAYS = 3;

    public IconCleanupScheduler(IconRepository iconRepository) {
        this.iconRepository = iconRepository;
    }

    @PostConstruct
    public void init() {
        start();
    }

    /**
     * 启动定时任务
     */
    public void start() {
        // Calling start twice would otherwise create a second Timer and double the runs.
        if (timer != null) {
            log.warn("[IconCleanupScheduler] 清理器已在运行中，跳过重复启动");
            return;
        }

        // As a daemon thread the timer does not keep the JVM alive at shutdown.
        timer = new Timer("Icon-Cleanup-Scheduler", true); // 设置为守护线程
        // With fixed-rate scheduling, runs are anchored to the first start time, so a delayed run
        // is followed by catch-up runs on the same single timer thread.
        timer.scheduleAtFixedRate(new CleanupTask(), INITIAL_DELAY_MS, PERIOD_MS);
        // Converts the constants for the log, for example 600000 / 60 / 1000 = 10 minutes and
        // 86400000 / 60 / 60 / 1000 = 24 hours.
        log.info("[IconCleanupScheduler] 定时清理任务已启动 | 首次延迟={}分钟 | 间隔={}小时",
                INITIAL_DELAY_MS / 60 / 1000, PERIOD_MS / 60 / 60 / 1000);
    }

    /**
     * 停止定时任务（应用关闭时）
     */
    @PreDestroy
    public void stop() {
        // cancel stops future runs without interrupting one already running, and clearing the
        // field allows start to be called again.
        if (timer != null) {
            timer.cancel();
            timer = null;
            log.info("[IconCleanupScheduler] 定时清理任务已停止");
        }
    }

    /**
     * 手动触发清理（用于测试或手动执行）
     */
    public String manualCleanup() {
        // Runs synchronously on the caller's thread and returns the skip message if a scheduled
        // run is in progress.
        return executeCleanup();
    }

    /**
     * 清理任务（TimerTask 包装）
     */
    private class CleanupTask extends TimerTask {
        @Override
        public void run() {
            // The summary string is discarded here, so scheduled runs report only through the log.
            executeCleanup();
        }
    }

    /**
     * 执行清理逻辑
     * @return 清理结果描述
     */
    private String executeCleanup() {
        // The atomic swap from false to true lets exactly one caller in; a loser returns without
        // touching the flag.
        if (!isRunning.compareAndSet(false, true)) {
            log.warn("[IconCleanupScheduler] 上次清理仍在进行中，跳过本次");
            return "上次清理仍在进行中，已跳过";
        }

        int totalFiles = 0;
        int deletedFiles = 0;
        int failedFiles = 0;

        try {
            log.info("[IconCleanupScheduler] 开始执行 Icon 图片清理任务");

            // 1. 查询数据库中所有正在使用的图片文件
            Set<String> inUseObjectNames = getInUseObjectNames();
            log.info("[IconCleanupScheduler] 数据库中共有 {} 个在用的 Icon 图片", inUseObjectNames.size());

            // 2. 列出 MinIO 中 icons 目录下的所有文件
            Set<String> minioObjectNames = listMinioIcons();
            // A listing failure yields an empty set, which leaves nothing to delete, so the run
            // does no harm.
            totalFiles = minioObjectNames.size();
            log.info("[IconCleanupScheduler] MinIO 中共有 {} 个 Icon 图片文件", totalFiles);

            // 3. 找出需要删除的无用文件
            Set<String> orphanedFiles = new HashSet<>(minioObjectNames);
            // Matching is exact string equality on full keys. For example, MinIO {icons/a.jpg,
            // icons/b.jpg} minus DB {icons/a.jpg, icons/c.jpg} leaves {icons/b.jpg} to delete, and
            // c is ignored.
            orphanedFiles.removeAll(inUseObjectNames);

            log.info("[IconCleanupScheduler] 发现 {} 个无用文件需要删除", orphanedFiles.size());

            // 4. 删除无用文件
            for (String objectName : orphanedFiles) {
                try {
                    // A false return and an exception both count as failures, and neither stops
                    // the loop over the remaining files.
                    boolean deleted = MinioUtil.deleteFile(objectName);
                    if (deleted) {
                        deletedFiles++;
                        log.debug("[IconCleanupScheduler] 删除无用文件成功: {}", objectName);
                    } else {
                        failedFiles++;
                        log.warn("[IconCleanupScheduler] 删除无用文件失败: {}", objectName);
                    }
                } catch (Exception e) {
                    failedFiles++;
                    log.warn("[IconCleanupScheduler] 删除无用文件异常: {}", objectName, e);
                }
            }

            String result = String.format(
                    "清理完成 | 总文件数=%d | 删除成功=%d | 删除失败=%d",
                    totalFiles, deletedFiles, failedFiles
            );
            log.info("[IconCleanupScheduler] {}", result);
            return result;

        } catch (Exception e) {
            // A repository failure surfaces here as IllegalStateException before any deletion has
            // happened.
            log.error("[IconCleanupScheduler] 清理任务执行异常", e);
            return "清理任务执行异常: " + e.getMessage();
        } finally {
            // Runs on every exit path, so an exception cannot leave the flag stuck and block all
            // later runs.
            isRunning.set(false);
        }
    }

    /**
     * 获取数据库中所有正在使用的图片 objectName
     * 从 icons 表的 logoUrl 字段提取 object name
     * logoUrl 格式示例：http://host:port/bucket/icons/abc123.jpg
     *    提取为：icons/abc123.jpg
     */
    private Set<String> getInUseObjectNames() {
        Set<String> objectNames = new HashSet<>();

        try {
            // Every stored URL is scanned; any URL that fails to map to an object name protects no
            // file.
            List<String> logoUrls = iconRepository.findAllLogoUrls();

            for (String logoUrl : logoUrls) {
                String objectName = extractObjectName(logoUrl);
                // Null or empty results come from URLs that did not match the endpoint or bucket
                // pattern, and they are skipped.
                if (objectName != null && !objectName.isEmpty()) {
                    objectNames.add(objectName);
                }
            }
        } catch (Exception e) {
            log.error("[IconCleanupScheduler] 查询数据库中的 logoUrl 失败", e);
            // 查不到在用的图片时不能清理，否则所有图片都会被当作无用文件删除
            throw new IllegalStateException("查询数据库中的 logoUrl 失败，本次不清理", e);
        }

        // Duplicates collapse in the set, so several icons sharing one file protect it once.
        return objectNames;
    }

    /**
     * 列出 MinIO 中 icons 目录下的所有文件
     * MinioClient 实例通过反射从 MinioUtil 中获取。
     */
    private Set<String> listMinioIcons() {
        Set<String> objectNames = new HashSet<>();
        try {
            String bucketName = MinioUtil.getBucketName();
            // Returning an empty set here means the run deletes nothing.
            if (bucketName == null) {
                log.warn("[IconCleanupScheduler] 无法获取 MinIO bucket 名称");
                return objectNames;
            }

            // 通过反射获取 MinioUtil 中的 MinioClient 实例
            MinioClient client = getMinioClient();
            // A null client means the reflective lookup failed; the run then ends with nothing
            // listed and so nothing deleted.
            if (client == null) {
                log.warn("[IconCleanupScheduler] 无法获取 MinIO 客户端");
                return objectNames;
            }

            // 列出 icons/ 前缀下的所有对象
            Iterable<Result<Item>> iterable = client.listObjects(
                    ListObjectsArgs.builder()
                            .bucket(bucketName)
                            .prefix(ICONS_PREFIX)
                            .recursive(true)
                            .build()
            );

            // An exception from result.get() ends the loop, but the names gathered so far are
            // still returned, so a run may consider only part of the prefix.
            for (Result<Item> result : iterable) {
                Item item = result.get();
                // The key includes the "icons/" prefix, which makes it directly comparable with
                // the names built by extractObjectName.
                objectNames.add(item.objectName());
            }

        } catch (Exception e) {
            log.error("[IconCleanupScheduler] 列出 MinIO icons 目录失败", e);
        }

        return objectNames;
    }

    /**
     * 通过反射读取 MinioUtil 的静态字段 client
     */
    private MinioClient getMinioClient() {
        try {
            // Depends on MinioUtil declaring a field named exactly "client"; if that name changes,
            // the catch below returns null.
            Field field = MinioUtil.class.getDeclaredField("client");
            field.setAccessible(true);
            // Passing null as the instance works only because the field is static.
            return (MinioClient) field.get(null);
        } catch (Exception e) {
            log.error("[IconCleanupScheduler] 反射获取 MinioClient 失败", e);
            return null;
        }
    }

    /**
     * 从完整的 MinIO URL 中提取 objectName
     * 例如：http://host:port/bucket/icons/abc123.jpg → icons/abc123.jpg
     * 如果不以 endpoint 开头，则按 /bucketName/ 定位；两种格式都去掉查询参数
     */
    private String extractObjectName(String fileUrl) {
        // Null and empty URLs are dropped before any MinioUtil lookup.
        if (fileUrl == null || fileUrl.isEmpty()) {
            return null;
        }

        try {
            String bucketName = MinioUtil.getBucketName();
            String endpoint = MinioUtil.getEndpoint();

            // Without both values neither URL form can be matched.
            if (bucketName == null || endpoint == null) {
                return null;
            }

            // 标准格式: endpoint/bucketName/objectName
            String prefix = endpoint + "/" + bucketName + "/";
            if (fileUrl.startsWith(prefix)) {
                String objectName = fileUrl.substring(prefix.length());
                int queryIndex = objectName.indexOf('?');
                return queryIndex < 0 ? objectName : objectName.substring(0, queryIndex);
            }

            // 尝试匹配只包含 bucket 的格式（不带 endpoint）
            int bucketIndex = fileUrl.indexOf("/" + bucketName + "/");
            if (bucketIndex < 0) {
                return null;
            }

            String afterBucket = fileUrl.substring(bucketIndex + bucketName.length() + 2);
            int queryIndex = afterBucket.indexOf('?');
            if (queryIndex < 0) {
                return afterBucket;
            }
            return afterBucket.substring(0, queryIndex);

        } catch (Exception e) {
            // A failure here drops only this URL from the in-use set and does not stop the run.
            log.warn("[IconCleanupScheduler] 提取 objectName 失败: {}", fileUrl, e);
            return null;
        }
    }
}
