/*
 * Runs a two-stage life cycle on drive logos each day at 02:00 through Spring's @Scheduled. In the
 * first stage, normal logos whose last access is 30 or more days old, or whose creation is when no
 * access time exists, are marked recycling. In the second stage, recycling logos with no access
 * time, or with 7 or more days since access, have their MinIO object deleted and the drive's logo
 * fields cleared. Both stages run in order in one invocation, and the repository both supplies the
 * candidates and applies each change.
 */
package com.prinemex.listener;

import com.prinemex.common.dal.dataobject.DriveDO;
import com.prinemex.common.dal.repository.DriveRepository;
import com.prinemex.common.util.MinioUtil;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Logo 回收定时任务
 * 每天凌晨 2 点执行
 *
 * 功能：
 * 1. 正常模式 → 回收模式：超过 30 天未访问的 Logo
 * 2. 回收模式 → 删除：超过 7 天未访问（或无访问记录）的 Logo，删除 MinIO 文件并清空 DB 字段
 */
@Component
public class LogoRecycleScheduler {

    private static final Logger log = LoggerFactory.getLogger(LogoRecycleScheduler.class);

    /** Logo 进入回收模式的天数（30 天未访问） */
    private static final int NORMAL_MODE_DAYS = 30;

    /** Logo 进入待删除的天数（回收模式 7 天未访问） */
    private static final int RECYCLE_MODE_DAYS = 7;

    /**
     * Supplies the drives in each logo state and performs the status change and the logo clearing.
     */
    @Autowired
    private DriveRepository driveRepository;

    /**
     * 每天凌晨 2 点执行检查和回收
     *
     * cron 表达式：秒 分 时 日 月 周
     * "0 0 2 * * ?" → 每天 2:00:00 执行
     */
    @Scheduled(cron = "0 0 2 * * ?")
    public void checkAndRecycleLogos() {
        log.info("========== Logo 回收检查开始 ==========");
        // An exception in the first stage skips the second, but it is caught and logged so the
        // scheduled method itself does not throw.
        try {
            // 第一步：检查正常模式的 Logo，超过 30 天未访问 → 进入回收模式
            checkNormalModeLogos();

            // 第二步：检查回收模式的 Logo，超过 7 天未访问 → 删除文件并清空字段
            checkRecycleModeLogos();

        } catch (Exception e) {
            log.error("Logo 回收检查失败", e);
        }
        log.info("========== Logo 回收检查完成 ==========");
    }

    /**
     * 检查正常模式的 Logo
     * 如果 30 天没有被访问，则设置为 'recycling' 状态
     */
    private void checkNormalModeLogos() {
        List<DriveDO> drives = driveRepository.findDrivesWithLogoNormal();
        log.info("检查正常模式 Logo：共 {} 个", drives.size());

        int recycledCount = 0;
        // Captured once so every drive in this pass is measured against the same instant.
        LocalDateTime now = LocalDateTime.now();

        for (DriveDO drive : drives) {
            // 情况 1：没有 LogoLastAccessTime，使用 createTime 作为判断依据
            if (drive.getLogoLastAccessTime() == null) {
                // A drive with neither access time nor creation time is never moved to recycling.
                if (drive.getCreateTime() != null) {
                    // DAYS.between counts whole elapsed days, truncated, so a drive created 29
                    // days and 23 hours ago gives 29 and stays normal.
                    long daysSinceCreation = ChronoUnit.DAYS.between(drive.getCreateTime(), now);
                    if (daysSinceCreation >= NORMAL_MODE_DAYS) {
                        // 超过 30 天，进入回收模式
                        driveRepository.updateLogoStatusToRecycling(drive.getId());
                        log.info("网盘 {} 的 Logo 进入回收模式（创建超过 {} 天未访问）",
                                drive.getId(), daysSinceCreation);
                        recycledCount++;
                    }
                }
                // Skips the access-time check, which would otherwise pass null to DAYS.between.
                continue;
            }

            // 情况 2：正常情况，使用 logoLastAccessTime 判断
            long daysSinceLastAccess = ChronoUnit.DAYS.between(drive.getLogoLastAccessTime(), now);
            // The check is "at least", so exactly 30 whole days already qualifies.
            if (daysSinceLastAccess >= NORMAL_MODE_DAYS) {
                // 超过 30 天，进入回收模式
                driveRepository.updateLogoStatusToRecycling(drive.getId());
                log.info("网盘 {} 的 Logo 进入回收模式（{} 天未访问）",
                        drive.getId(), daysSinceLastAccess);
                recycledCount++;
            }
        }

        log.info("正常模式检查完成：{} 个 Logo 进入回收模式", recycledCount);
    }

    /**
     * 检查回收模式的 Logo
     * 如果 7 天没有被访问，则删除 MinIO 文件并清空数据库字段
     */
    private void checkRecycleModeLogos() {
        // Re-queried after the first stage, so it reflects whatever that stage changed.
        List<DriveDO> drives = driveRepository.findDrivesWithLogoRecycling();
        log.info("检查回收模式 Logo：共 {} 个", drives.size());

        int deletedCount = 0;
        LocalDateTime now = LocalDateTime.now();

        for (DriveDO drive : drives) {
            // 判断是否应该删除：
            // 1. 没有 LogoLastAccessTime → 应该删除
            // 2. 超过 RECYCLE_MODE_DAYS 天未访问 → 应该删除
            boolean shouldDelete = false;

            // A recycling logo with no recorded access is deleted on the first pass that sees it.
            if (drive.getLogoLastAccessTime() == null) {
                // 没有访问记录，直接删除
                shouldDelete = true;
            } else {
                long daysSinceLastAccess = ChronoUnit.DAYS.between(drive.getLogoLastAccessTime(), now);
                // Example: access 7 days and 1 hour ago gives 7 and the logo is deleted, while 6
                // days and 23 hours gives 6 and it is kept.
                shouldDelete = daysSinceLastAccess >= RECYCLE_MODE_DAYS;
            }

            // Short-circuit evaluation means deletion is attempted only for chosen drives, and
            // only confirmed deletions are counted.
            if (shouldDelete && deleteLogoFromMinIO(drive)) {
                deletedCount++;
            }
        }

        log.info("回收模式检查完成：{} 个 Logo 被删除", deletedCount);
    }

    /**
     * 从 MinIO 删除 Logo 文件并清空数据库字段
     * @return 是否已删除（文件删除失败时保留数据库字段，下次运行再试）
     */
    private boolean deleteLogoFromMinIO(DriveDO drive) {
        String logoUrl = drive.getLogoUrl();
        // With no URL there is no file to remove, so only the database fields are cleared.
        if (logoUrl == null || logoUrl.isBlank()) {
            // 没有 Logo URL，直接清空数据库字段
            driveRepository.deleteLogo(drive.getId());
            return true;
        }

        try {
            // 从 URL 中提取 MinIO 中的对象名
            // URL 格式：http://host:port/bucket-name/object-name
            String objectName = extractObjectNameFromUrl(logoUrl);
            // An unparseable URL deletes no file, yet the database fields are still cleared below.
            if (objectName != null && !objectName.isBlank()) {
                // 删除 MinIO 中的文件
                boolean deleted = MinioUtil.deleteFile(objectName);
                if (deleted) {
                    log.info("MinIO 文件删除成功：{}", objectName);
                } else {
                    log.warn("MinIO 文件删除失败：{}", objectName);
                    // Returning before clearing the fields keeps the drive in recycling, so the
                    // next nightly run retries the deletion.
                    return false;
                }
            }

            // 清空数据库字段
            driveRepository.deleteLogo(drive.getId());
            log.info("网盘 {} 的 Logo 已删除", drive.getId());
            return true;

        } catch (Exception e) {
            // Covers failures from the file deletion and from the database update alike; the drive
            // stays a candidate.
            log.error("删除网盘 {} 的 Logo 失败", drive.getId(), e);
            return false;
        }
    }

    /**
     * 从 MinIO file URL 中提取对象名
     * URL 格式：http://host:port/bucket-name/object-name
     * 返回：object-name
     */
    private String extractObjectNameFromUrl(String url) {
        try {
            // 跳过协议部分
            int firstSlash = url.indexOf("://");
            if (firstSlash == -1) return null;

            // 跳过主机和端口
            int secondSlash = url.indexOf("/", firstSlash + 3);
            if (secondSlash == -1) return null;

            // 跳过 bucket 名称
            int thirdSlash = url.indexOf("/", secondSlash + 1);
            // A URL with no slash after the bucket segment has no object part, so null is
            // returned.
            if (thirdSlash == -1) return null;

            // Everything after the bucket is returned, including any query string, because none is
            // removed here.
            return url.substring(thirdSlash + 1);

        } catch (Exception e) {
            log.error("解析 MinIO URL 失败：{}", url, e);
            return null;
        }
    }
}
