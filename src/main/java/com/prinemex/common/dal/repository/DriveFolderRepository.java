/*
 * Stores each drive's folder tree; rows link to their parent through parent_id and carry a depth
 * and cached counts and size. insert writes the generated id back onto the folder, and updateDepth
 * walks the subtree recursively. Listing and count queries are scoped to one drive, parent and
 * owner.
 */
package com.prinemex.common.dal.repository;

import com.prinemex.common.entity.DriveFolder;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * wp_drive_folder 数据访问
 */
@Repository
public class DriveFolderRepository {

    private static final BeanPropertyRowMapper<DriveFolder> MAPPER = new BeanPropertyRowMapper<>(DriveFolder.class);

    private final JdbcTemplate jdbc;

    public DriveFolderRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public Long insert(DriveFolder folder) {
        Long id = RowMaps.insert(jdbc, "INSERT INTO wp_drive_folder (drive_id, user_id, parent_id, name, description,"
                + " sort_order, depth) VALUES (?, ?, ?, ?, ?, ?, ?)", folder.getDriveId(), folder.getUserId(),
                folder.getParentId(), folder.getName(), folder.getDescription(), folder.getSortOrder(),
                folder.getDepth());
        // The key returned by RowMaps.insert is also copied onto the passed folder.
        folder.setId(id);
        return id;
    }

    public DriveFolder findById(Long id) {
        return jdbc.query("SELECT * FROM wp_drive_folder WHERE id = ?", MAPPER, id).stream().findFirst().orElse(null);
    }

    public List<Map<String, Object>> queryByDriveAndParent(Long driveId, Long parentId, Long userId) {
        // Siblings come back ordered by sort_order, and id breaks ties so equal sort values keep a
        // fixed order.
        return jdbc.query("SELECT * FROM wp_drive_folder WHERE drive_id = ? AND parent_id = ? AND user_id = ?"
                + " ORDER BY sort_order, id", RowMaps.CAMEL, driveId, parentId, userId);
    }

    /** null 参数保留原值 */
    public boolean update(Long id, String name, String description, Long parentId) {
        // Because every column uses COALESCE, no column can be cleared to null here; the row is
        // matched by id alone, with no owner check.
        return jdbc.update("UPDATE wp_drive_folder SET name = COALESCE(?, name), description = COALESCE(?, description),"
                + " parent_id = COALESCE(?, parent_id) WHERE id = ?", name, description, parentId, id) > 0;
    }

    /** 设置层级深度，各级子文件夹随之逐级更新 */
    public void updateDepth(Long id, int depth) {
        jdbc.update("UPDATE wp_drive_folder SET depth = ? WHERE id = ?", depth, id);
        // Each child is found by parent_id and gets depth + 1, so updateDepth(5, 2) sets folder 5
        // to 2, its children to 3 and its grandchildren to 4. The id <> ? clause stops a folder
        // that lists itself as parent from recursing forever.
        for (Long childId : jdbc.queryForList("SELECT id FROM wp_drive_folder WHERE parent_id = ? AND id <> ?",
                Long.class, id, id)) {
            updateDepth(childId, depth + 1);
        }
    }

    public boolean delete(Long id, Long userId) {
        // Removes only this one row, and only when userId owns it; subfolders are not touched by
        // this statement.
        return jdbc.update("DELETE FROM wp_drive_folder WHERE id = ? AND user_id = ?", id, userId) > 0;
    }

    public int countByDrive(Long driveId, Long userId) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM wp_drive_folder WHERE drive_id = ? AND user_id = ?",
                Integer.class, driveId, userId);
    }

    public int countByDriveAndParent(Long driveId, Long parentId, Long userId) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM wp_drive_folder WHERE drive_id = ? AND parent_id = ?"
                + " AND user_id = ?", Integer.class, driveId, parentId, userId);
    }

    public void updateStats(Long id, int childFolderCount, int fileCount, long totalSize) {
        // Overwrites the stored totals with the caller's values instead of adding to them.
        jdbc.update("UPDATE wp_drive_folder SET child_folder_count = ?, file_count = ?, total_size = ? WHERE id = ?",
                childFolderCount, fileCount, totalSize, id);
    }
}
