/*
 * Reads and writes one TMDB scrape cache row per movie in wp_tmdb_cache. Writes go through
 * saveOrUpdate, which takes a camelCase map keyed by KEYS and upserts on the table's duplicate
 * key. Reads either return a TmdbCacheDO bean, which toMap turns back into the same camelCase
 * shape with cacheTime as text, or return camelCase row maps via RowMaps for paging and
 * statistics. getStatistics also reads wp_drive_movie, combining the cache figures with the user's
 * scrape status counts.
 */
package com.prinemex.common.dal.repository;

import com.prinemex.common.dal.dataobject.TmdbCacheDO;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * wp_tmdb_cache 数据访问：每部电影一条刮削缓存
 */
@Repository
public class TmdbCacheRepository {

    /**
     * Fills TmdbCacheDO by matching snake_case columns to camelCase bean properties.
     */
    private static final BeanPropertyRowMapper<TmdbCacheDO> MAPPER = new BeanPropertyRowMapper<>(TmdbCacheDO.class);
    /** 缓存数据的键（驼峰），与列一一对应 */
    private static final String[] KEYS = {"movieId", "userId", "tmdbId", "title", "originalTitle", "overview",
        "releaseDate", "posterPath", "backdropPath", "localPosterUrl", "localBackdropUrl", "tmdbRating", "voteCount",
        "runtime", "genres", "directors", "casts", "originalLanguage", "productionCountries", "cacheTime", "status"};

    private final JdbcTemplate jdbc;

    public TmdbCacheRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Returns null when no row matches, and only the first row if several match.
     */
    public TmdbCacheDO findByMovieId(Long movieId) {
        return jdbc.query("SELECT * FROM wp_tmdb_cache WHERE movie_id = ?", MAPPER, movieId)
                .stream().findFirst().orElse(null);
    }

    /** 按 movieId 新建或覆盖缓存；cacheTime 为 ISO 本地时间文本 */
    public void saveOrUpdate(Map<String, Object> data) {
        // Builds the column list, the UPDATE clause and the argument array in one pass over KEYS,
        // so their positions stay aligned. Reordering KEYS changes all three together.
        StringBuilder columns = new StringBuilder();
        StringBuilder updates = new StringBuilder();
        Object[] args = new Object[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            // Turns each camel key into its column by prefixing each capital with an underscore
            // and lower-casing the result, so originalTitle becomes original_title and tmdbRating
            // becomes tmdb_rating.
            String column = KEYS[i].replaceAll("([A-Z])", "_$1").toLowerCase();
            columns.append(i > 0 ? ", " : "").append(column);
            // movieId, at index 0, is left out here, so a duplicate-key hit overwrites every other
            // column but keeps movie_id. The separator test is i > 1 because index 1 starts this
            // list.
            if (i > 0) {
                updates.append(i > 1 ? ", " : "").append(column).append(" = VALUES(").append(column).append(")");
            }
            // A key missing from data is bound as NULL, and on a duplicate key that NULL also
            // overwrites the stored value.
            Object value = data.get(KEYS[i]);
            // cacheTime arrives as ISO local date-time text and is parsed to LocalDateTime.
            // Unparseable text throws DateTimeParseException before any SQL runs.
            args[i] = "cacheTime".equals(KEYS[i]) && value != null ? LocalDateTime.parse(value.toString()) : value;
        }
        // With 21 keys this yields twenty "?, " and a final "?", which is 21 placeholders matching
        // args.
        jdbc.update("INSERT INTO wp_tmdb_cache (" + columns + ") VALUES (" + "?, ".repeat(KEYS.length - 1) + "?)"
                + " ON DUPLICATE KEY UPDATE " + updates, args);
    }

    /**
     * Produces the same camelCase keys that saveOrUpdate reads, plus id. cacheTime is turned into
     * text with toString and stays null when absent.
     */
    public Map<String, Object> toMap(TmdbCacheDO cache) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", cache.getId());
        map.put("movieId", cache.getMovieId());
        map.put("userId", cache.getUserId());
        map.put("tmdbId", cache.getTmdbId());
        map.put("title", cache.getTitle());
        map.put("originalTitle", cache.getOriginalTitle());
        map.put("overview", cache.getOverview());
        map.put("releaseDate", cache.getReleaseDate());
        map.put("posterPath", cache.getPosterPath());
        map.put("backdropPath", cache.getBackdropPath());
        map.put("localPosterUrl", cache.getLocalPosterUrl());
        map.put("localBackdropUrl", cache.getLocalBackdropUrl());
        map.put("tmdbRating", cache.getTmdbRating());
        map.put("voteCount", cache.getVoteCount());
        map.put("runtime", cache.getRuntime());
        map.put("genres", cache.getGenres());
        map.put("directors", cache.getDirectors());
        map.put("casts", cache.getCasts());
        map.put("originalLanguage", cache.getOriginalLanguage());
        map.put("productionCountries", cache.getProductionCountries());
        map.put("cacheTime", cache.getCacheTime() != null ? cache.getCacheTime().toString() : null);
        map.put("status", cache.getStatus());
        return map;
    }

    public Map<String, Object> queryByUserId(Long userId, int pageNo, int pageSize) {
        // total counts all of the user's cache rows, independent of the page requested.
        Long total = jdbc.queryForObject("SELECT COUNT(*) FROM wp_tmdb_cache WHERE user_id = ?", Long.class, userId);
        // Newest cache first. id DESC breaks ties between equal cache_time values, so the page
        // order is deterministic.
        List<Map<String, Object>> list = jdbc.query("SELECT * FROM wp_tmdb_cache WHERE user_id = ?"
                + " ORDER BY cache_time DESC, id DESC LIMIT ? OFFSET ?", RowMaps.CAMEL, userId, pageSize,
                RowMaps.offset(pageNo, pageSize));
        return RowMaps.page(list, total, pageNo, pageSize);
    }

    /** 缓存数、7 天内有效缓存数、平均评分，及该用户电影的刮削状态分布 */
    public Map<String, Object> getStatistics(Long userId) {
        // MySQL evaluates a comparison to 1 or 0, so the SUM counts rows cached within the last 7
        // days. COALESCE turns the NULL sum of an empty set into 0, while the average stays NULL
        // when no row has a rating. CAMEL yields the keys totalCached, validCached and
        // avgTmdbRating.
        Map<String, Object> stats = new LinkedHashMap<>(jdbc.queryForObject("SELECT COUNT(*) AS total_cached,"
                + " COALESCE(SUM(cache_time >= NOW() - INTERVAL 7 DAY), 0) AS valid_cached,"
                + " ROUND(AVG(tmdb_rating), 1) AS avg_tmdb_rating FROM wp_tmdb_cache WHERE user_id = ?",
                RowMaps.CAMEL, userId));
        // Merges totalMovies, successCount, failedCount and pendingCount from wp_drive_movie into
        // the same map, restricted by DriveMovieRepository.ACTIVE. A NULL scrape_status counts as
        // pending, as do pending and scraping.
        stats.putAll(jdbc.queryForObject("SELECT COUNT(*) AS total_movies,"
                + " COALESCE(SUM(scrape_status = 'success'), 0) AS success_count,"
                + " COALESCE(SUM(scrape_status = 'failed'), 0) AS failed_count,"
                + " COALESCE(SUM(scrape_status IS NULL OR scrape_status IN ('pending', 'scraping')), 0) AS pending_count"
                + " FROM wp_drive_movie WHERE user_id = ? AND" + DriveMovieRepository.ACTIVE, RowMaps.CAMEL, userId));
        return stats;
    }

    public int deleteByMovieId(Long movieId) {
        // Returns the number of rows removed, which is 0 when the movie had no cache.
        return jdbc.update("DELETE FROM wp_tmdb_cache WHERE movie_id = ?", movieId);
    }
}
