/*
 * Stores and reads scrape run logs in wp_tmdb_scraper_log. insert takes a camelCase map, while the
 * reads use queryForList, so the maps they return are keyed by the raw snake_case column names.
 */
package com.prinemex.common.dal.repository;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * wp_tmdb_scraper_log 数据访问；查询结果的键保持列名（detail_json 等）
 */
@Repository
public class TmdbScraperLogRepository {

    private final JdbcTemplate jdbc;

    public TmdbScraperLogRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** 键：triggerType、status、totalProcessed … startTime/endTime 为 ISO 本地时间文本 */
    public void insert(Map<String, Object> log) {
        // Absent keys are bound as NULL, but startTime and endTime must be present ISO local
        // date-time strings. A null or non-String value fails the parse or the cast, and nothing
        // is inserted.
        jdbc.update("INSERT INTO wp_tmdb_scraper_log (trigger_type, status, total_processed, total_success,"
                + " total_skipped, total_failed, user_count, detail_json, error_message, duration_ms, start_time,"
                + " end_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", log.get("triggerType"), log.get("status"),
                log.get("totalProcessed"), log.get("totalSuccess"), log.get("totalSkipped"), log.get("totalFailed"),
                log.get("userCount"), log.get("detailJson"), log.get("errorMessage"), log.get("durationMs"),
                java.time.LocalDateTime.parse((String) log.get("startTime")),
                java.time.LocalDateTime.parse((String) log.get("endTime")));
    }

    public List<Map<String, Object>> queryRecent(int pageNo, int pageSize) {
        // Newest runs first by id. Pairs with countAll to page through the log.
        return jdbc.queryForList("SELECT * FROM wp_tmdb_scraper_log ORDER BY id DESC LIMIT ? OFFSET ?", pageSize,
                RowMaps.offset(pageNo, pageSize));
    }

    public long countAll() {
        return jdbc.queryForObject("SELECT COUNT(*) FROM wp_tmdb_scraper_log", Long.class);
    }

    public Map<String, Object> findById(Long id) {
        // Returns null when no log has this id.
        return jdbc.queryForList("SELECT * FROM wp_tmdb_scraper_log WHERE id = ?", id).stream().findFirst().orElse(null);
    }
}
