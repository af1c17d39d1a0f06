/*
 * Runs the drive-side SQL for wp_drive_movie: inserts with defaults for missing fields, lookups,
 * paged listings, soft deletion, duplicate-title grouping and a per-day random pick. Every read
 * and most writes append the ACTIVE fragment, so soft-deleted rows drop out. The keyword search
 * builds its WHERE clause and argument list side by side and counts with them. It then adds the
 * paging arguments and sorts by a column taken only from a fixed map.
 */
package com.prinemex.common.dal.repository;

import com.prinemex.common.dal.dataobject.DriveMovieDO;
import com.prinemex.common.entity.DriveMovie;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * wp_drive_movie 数据访问（网盘视角）；status='deleted' 的行不参与查询
 */
@Repository
public class DriveMovieRepository {

    private static final BeanPropertyRowMapper<DriveMovie> MAPPER = new BeanPropertyRowMapper<>(DriveMovie.class);
    private static final BeanPropertyRowMapper<DriveMovieDO> DO_MAPPER = new BeanPropertyRowMapper<>(DriveMovieDO.class);
    /**
     * Starts with a space and is appended straight after "AND", giving "AND status <> 'deleted'".
     * MovieRepository imports it so both views agree on which rows count.
     */
    static final String ACTIVE = " status <> 'deleted'";

    /** 允许的排序字段（请求值 → 列名） */
    private static final Map<String, String> SORT_COLUMNS = Map.of(
            "title", "title", "rating", "rating", "createTime", "create_time", "create_time", "create_time",
            "updateTime", "update_time", "update_time", "update_time", "fileSize", "file_size", "file_size", "file_size",
            "id", "id");

    private final JdbcTemplate jdbc;

    public DriveMovieRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public Long insert(DriveMovie m) {
        // Nulls fall back to defaults before binding: drive id, folder id and file size to 0,
        // status to active, scrape type to none, scrape status to pending and storage type to
        // metadata. The 24 values must stay in the same order as the column list.
        Long id = RowMaps.insert(jdbc, "INSERT INTO wp_drive_movie (drive_id, folder_id, user_id, title, subtitle,"
                + " original_name, mime_type, file_size, extension, description, resource_library, maintainer, status,"
                + " category, scrape_type, scrape_status, rating, poster_url, backdrop_url, tags, casts, directors,"
                + " openlist_file_path, storage_type) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
                + " ?, ?, ?, ?, ?)",
                m.getDriveId() != null ? m.getDriveId() : 0L, m.getFolderId() != null ? m.getFolderId() : 0L,
                m.getUserId(), m.getTitle(), m.getSubtitle(), m.getOriginalName(), m.getMimeType(),
                m.getFileSize() != null ? m.getFileSize() : 0L, m.getExtension(), m.getDescription(),
                m.getResourceLibrary(), m.getMaintainer(), m.getStatus() != null ? m.getStatus() : "active",
                m.getCategory(), m.getScrapeType() != null ? m.getScrapeType() : "none",
                m.getScrapeStatus() != null ? m.getScrapeStatus() : "pending", m.getRating(), m.getPosterUrl(),
                m.getBackdropUrl(), m.getTags(), m.getCasts(), m.getDirectors(), m.getOpenlistFilePath(),
                m.getStorageType() != null ? m.getStorageType() : "metadata");
        m.setId(id);
        return id;
    }

    public DriveMovie findById(Long id) {
        // Returns null both for a missing id and for a soft-deleted one, with no owner check.
        return jdbc.query("SELECT * FROM wp_drive_movie WHERE id = ? AND" + ACTIVE, MAPPER, id)
                .stream().findFirst().orElse(null);
    }

    public DriveMovieDO findByIdAsDO(Long id) {
        return jdbc.query("SELECT * FROM wp_drive_movie WHERE id = ? AND" + ACTIVE, DO_MAPPER, id)
                .stream().findFirst().orElse(null);
    }

    public List<Map<String, Object>> queryByDriveAndFolder(Long driveId, Long folderId, Long userId, int pageNo,
                                                           int pageSize) {
        // Pages in id order; countByDriveAndFolder gives the total for the same filter.
        return jdbc.query("SELECT * FROM wp_drive_movie WHERE drive_id = ? AND folder_id = ? AND user_id = ? AND"
                + ACTIVE + " ORDER BY id LIMIT ? OFFSET ?", RowMaps.CAMEL, driveId, folderId, userId, pageSize,
                RowMaps.offset(pageNo, pageSize));
    }

    public int countByDriveAndFolder(Long driveId, Long folderId, Long userId) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM wp_drive_movie WHERE drive_id = ? AND folder_id = ?"
                + " AND user_id = ? AND" + ACTIVE, Integer.class, driveId, folderId, userId);
    }

    public int countByDrive(Long driveId, Long userId) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM wp_drive_movie WHERE drive_id = ? AND user_id = ? AND"
                + ACTIVE, Integer.class, driveId, userId);
    }

    /** null 参数保留原值 */
    public boolean update(Long id, String title, String description, Integer rating, String tags, String posterUrl,
                          String backdropUrl, String resourceLibrary, String maintainer) {
        // A null argument keeps its column as it was, so this method cannot clear a field. It
        // matches by id only and returns false for a deleted or missing movie.
        return jdbc.update("UPDATE wp_drive_movie SET title = COALESCE(?, title), description = COALESCE(?, description),"
                + " rating = COALESCE(?, rating), tags = COALESCE(?, tags), poster_url = COALESCE(?, poster_url),"
                + " backdrop_url = COALESCE(?, backdrop_url), resource_library = COALESCE(?, resource_library),"
                + " maintainer = COALESCE(?, maintainer) WHERE id = ? AND" + ACTIVE, title, description, rating, tags,
                posterUrl, backdropUrl, resourceLibrary, maintainer, id) > 0;
    }

    public void updateCasts(Long id, String casts) {
        // Unlike update, this method and updateDirectors skip the ACTIVE filter, so they also
        // write to soft-deleted rows.
        jdbc.update("UPDATE wp_drive_movie SET casts = ? WHERE id = ?", casts, id);
    }

    public void updateDirectors(Long id, String directors) {
        jdbc.update("UPDATE wp_drive_movie SET directors = ? WHERE id = ?", directors, id);
    }

    public boolean logicalDelete(Long id, Long userId) {
        // Soft delete: the row stays, and a second call returns false because the row no longer
        // passes ACTIVE.
        return jdbc.update("UPDATE wp_drive_movie SET status = 'deleted' WHERE id = ? AND user_id = ? AND" + ACTIVE,
                id, userId) > 0;
    }

    /** 同名电影分组：title、cnt、ids */
    public List<Map<String, Object>> findDuplicateMovies(Long userId) {
        // The ids column comes back as one comma-separated string in ascending order. Groups with
        // the most copies come first, then groups are ordered by title.
        return jdbc.query("SELECT title, COUNT(*) AS cnt, GROUP_CONCAT(id ORDER BY id) AS ids FROM wp_drive_movie"
                + " WHERE user_id = ? AND" + ACTIVE + " GROUP BY title HAVING COUNT(*) > 1 ORDER BY cnt DESC, title",
                RowMaps.CAMEL, userId);
    }

    public List<Long> queryFolderIdsByUser(Long userId, int pageNo, int pageSize) {
        // insert stores folder_id 0 for movies with no folder, so 0 can appear here as a folder of
        // its own.
        return jdbc.queryForList("SELECT DISTINCT folder_id FROM wp_drive_movie WHERE user_id = ? AND" + ACTIVE
                + " ORDER BY folder_id LIMIT ? OFFSET ?", Long.class, userId, pageSize, RowMaps.offset(pageNo, pageSize));
    }

    public int countFoldersByUser(Long userId) {
        return jdbc.queryForObject("SELECT COUNT(DISTINCT folder_id) FROM wp_drive_movie WHERE user_id = ? AND"
                + ACTIVE, Integer.class, userId);
    }

    public List<Map<String, Object>> queryByFolder(Long userId, Long folderId, int limit) {
        // Takes the first limit movies of the folder by ascending id, with no offset.
        return jdbc.query("SELECT * FROM wp_drive_movie WHERE user_id = ? AND folder_id = ? AND" + ACTIVE
                + " ORDER BY id LIMIT ?", RowMaps.CAMEL, userId, folderId, limit);
    }

    /** 每日随机：种子取自日期与用户，同一天结果相同 */
    public List<DriveMovieDO> queryRandomMovies(Long userId, int count) {
        // The seed is the epoch day times 31 plus the user id; for example, day 20000 and user 7
        // give 620007. The order repeats only while that user's rows stay unchanged.
        return jdbc.query("SELECT * FROM wp_drive_movie WHERE user_id = ? AND" + ACTIVE + " ORDER BY RAND(?) LIMIT ?",
                DO_MAPPER, userId, LocalDate.now().toEpochDay() * 31 + userId, count);
    }

    public Map<String, Object> queryAllMoviesByUser(Long userId, String keyword, String sortBy, String sortOrder,
                                                    int pageNo, int pageSize) {
        return queryAllMoviesExcludeIds(userId, Collections.emptyList(), keyword, sortBy, sortOrder, pageNo, pageSize);
    }

    /** 关键词（标题模糊）、排序（固定字段列表）、分页，并排除给定ID */
    public Map<String, Object> queryAllMoviesExcludeIds(Long userId, List<Long> excludeIds, String keyword,
                                                        String sortBy, String sortOrder, int pageNo, int pageSize) {
        return queryAllMoviesExcludeIds(userId, excludeIds, keyword, sortBy, sortOrder, pageNo, pageSize, 0);
    }

    /** 同上，但每页的起点比分页位置提前 shift 行（第1页被其他内容占去的位置） */
    public Map<String, Object> queryAllMoviesExcludeIds(Long userId, List<Long> excludeIds, String keyword,
                                                        String sortBy, String sortOrder, int pageNo, int pageSize,
                                                        int shift) {
        // Clause fragments and their values are added in the same order, and both queries below
        // rely on that.
        StringBuilder where = new StringBuilder(" WHERE user_id = ? AND" + ACTIVE);
        List<Object> args = new ArrayList<>();
        args.add(userId);
        if (keyword != null && !keyword.isBlank()) {
            where.append(" AND title LIKE ?");
            // The keyword is trimmed and wrapped in % so it matches anywhere in the title; a blank
            // keyword adds no filter.
            args.add("%" + keyword.trim() + "%");
        }
        if (excludeIds != null && !excludeIds.isEmpty()) {
            where.append(" AND id NOT IN (").append(String.join(",", Collections.nCopies(excludeIds.size(), "?")))
                    .append(")");
            args.addAll(excludeIds);
        }
        // The count runs before the paging values are added, so its argument array matches the
        // clause's placeholders exactly.
        Long total = jdbc.queryForObject("SELECT COUNT(*) FROM wp_drive_movie" + where, Long.class, args.toArray());
        // Only column names from SORT_COLUMNS reach the SQL; an unknown or null sortBy falls back
        // to create_time.
        String column = SORT_COLUMNS.getOrDefault(sortBy == null ? "" : sortBy, "create_time");
        // Any sortOrder other than asc, in any case and including null, sorts descending. The id
        // tie-break uses the same direction, so rows with equal sort values keep one order across
        // pages.
        String order = "asc".equalsIgnoreCase(sortOrder) ? "ASC" : "DESC";
        args.add(pageSize);
        // Example: if the plain offset is 20 and shift is 3, rows start at 17; any result below 0
        // becomes 0.
        args.add(Math.max(0, RowMaps.offset(pageNo, pageSize) - shift));
        List<Map<String, Object>> list = jdbc.query("SELECT * FROM wp_drive_movie" + where + " ORDER BY " + column
                + " " + order + ", id " + order + " LIMIT ? OFFSET ?", RowMaps.CAMEL, args.toArray());
        return RowMaps.page(list, total, pageNo, pageSize);
    }
}
