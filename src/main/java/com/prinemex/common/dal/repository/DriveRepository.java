/*
 * Keeps each user's drives and tracks a drive logo's lifecycle through logo_status and
 * logo_last_access_time. update sets the status back to normal when a new logo arrives, and
 * updateLogoStatusToRecycling moves a logo into recycling. deleteLogo clears all three logo
 * columns, and the two finder methods return the drives in the normal and recycling states.
 */
package com.prinemex.common.dal.repository;

import com.prinemex.common.dal.dataobject.DriveDO;
import com.prinemex.common.entity.Drive;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * wp_drive 数据访问
 */
@Repository
public class DriveRepository {

    private static final BeanPropertyRowMapper<DriveDO> MAPPER = new BeanPropertyRowMapper<>(DriveDO.class);

    private final JdbcTemplate jdbc;

    public DriveRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public Long insert(Drive drive) {
        // Returns the generated id without setting it on the passed drive.
        return RowMaps.insert(jdbc, "INSERT INTO wp_drive (user_id, name, description, logo_url, logo_status,"
                + " logo_last_access_time, openlist_storage_id, openlist_mount_path) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                drive.getUserId(), drive.getName(), drive.getDescription(), drive.getLogoUrl(), drive.getLogoStatus(),
                drive.getLogoLastAccessTime(), drive.getOpenlistStorageId(), drive.getOpenlistMountPath());
    }

    public Drive findById(Long id) {
        return jdbc.query("SELECT * FROM wp_drive WHERE id = ?", MAPPER, id).stream().findFirst().orElse(null);
    }

    public List<Map<String, Object>> queryByUserId(Long userId, int pageNo, int pageSize) {
        return jdbc.query("SELECT * FROM wp_drive WHERE user_id = ? ORDER BY id LIMIT ? OFFSET ?",
                RowMaps.CAMEL, userId, pageSize, RowMaps.offset(pageNo, pageSize));
    }

    public int countByUserId(Long userId) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM wp_drive WHERE user_id = ?", Integer.class, userId);
    }

    /** description 为 null 时保留原值；换了新 Logo 时 Logo 状态回到 normal */
    public boolean update(Long id, String name, String description, String logoUrl) {
        // name and logo_url are always overwritten, so a null clears them. logo_status is assigned
        // before logo_url, and MySQL evaluates single-table assignments left to right, so the
        // null-safe <=> compares the new value with the old logo. Example: old a.png and new b.png
        // give normal, while a.png again or null keeps the current status. logoUrl is bound three
        // times, once for each of its three placeholders.
        return jdbc.update("UPDATE wp_drive SET name = ?, description = COALESCE(?, description),"
                + " logo_status = IF(? IS NOT NULL AND NOT (? <=> logo_url), 'normal', logo_status), logo_url = ?"
                + " WHERE id = ?", name, description, logoUrl, logoUrl, logoUrl, id) > 0;
    }

    public boolean delete(Long id, Long userId) {
        // Removes the row only when userId owns it; false means no matching row.
        return jdbc.update("DELETE FROM wp_drive WHERE id = ? AND user_id = ?", id, userId) > 0;
    }

    public void updateStats(Long id, int folderCount, int fileCount, long totalSize) {
        // Stores the caller's totals as given instead of adding to them.
        jdbc.update("UPDATE wp_drive SET folder_count = ?, file_count = ?, total_size = ? WHERE id = ?",
                folderCount, fileCount, totalSize, id);
    }

    public void updateLogoAccessTime(Long id) {
        // Takes the time from the database clock through NOW().
        jdbc.update("UPDATE wp_drive SET logo_last_access_time = NOW() WHERE id = ?", id);
    }

    public List<DriveDO> findDrivesWithLogoNormal() {
        // Drives whose logo_url is null or empty are skipped even when their status is normal.
        return jdbc.query("SELECT * FROM wp_drive WHERE logo_url IS NOT NULL AND logo_url <> ''"
                + " AND logo_status = 'normal'", MAPPER);
    }

    public List<DriveDO> findDrivesWithLogoRecycling() {
        return jdbc.query("SELECT * FROM wp_drive WHERE logo_status = 'recycling'", MAPPER);
    }

    /** 进入回收模式，7 天的回收期从此刻算起 */
    public void updateLogoStatusToRecycling(Long id) {
        jdbc.update("UPDATE wp_drive SET logo_status = 'recycling', logo_last_access_time = NOW() WHERE id = ?", id);
    }

    /** 清空 Logo 相关字段 */
    public void deleteLogo(Long id) {
        jdbc.update("UPDATE wp_drive SET logo_url = NULL, logo_status = NULL, logo_last_access_time = NULL"
                + " WHERE id = ?", id);
    }
}
