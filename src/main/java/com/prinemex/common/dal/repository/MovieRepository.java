/*
 * Gives the movie-library side its own typed access to wp_drive_movie. It shares the ACTIVE filter
 * with DriveMovieRepository and passes inserts and cast or director updates through to it.
 * Lookups, statistics and soft deletes skip deleted rows. update matches by id and owner without
 * that filter, and the single-column setters match by id alone. findUsersWithTmdbKey reads wp_user
 * instead, listing users who are not deleted and have a non-empty tmdb_api_key.
 */
package com.prinemex.common.dal.repository;

import static com.prinemex.common.dal.repository.DriveMovieRepository.ACTIVE;

import com.prinemex.common.entity.Movie;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * wp_drive_movie 数据访问（电影库视角）；status='deleted' 的行不参与查询
 */
@Repository
public class MovieRepository {

    private static final BeanPropertyRowMapper<Movie> MAPPER = new BeanPropertyRowMapper<>(Movie.class);

    private final JdbcTemplate jdbc;
    private final DriveMovieRepository driveMovieRepository;

    public MovieRepository(JdbcTemplate jdbc, DriveMovieRepository driveMovieRepository) {
        this.jdbc = jdbc;
        this.driveMovieRepository = driveMovieRepository;
    }

    public Movie findById(Long id) {
        return jdbc.query("SELECT * FROM wp_drive_movie WHERE id = ? AND" + ACTIVE, MAPPER, id)
                .stream().findFirst().orElse(null);
    }

    public Movie findById(Long id, Long userId) {
        // Returns null when the movie is missing, deleted or owned by another user.
        return jdbc.query("SELECT * FROM wp_drive_movie WHERE id = ? AND user_id = ? AND" + ACTIVE, MAPPER, id, userId)
                .stream().findFirst().orElse(null);
    }

    /** 返回新ID，写入失败（如缺少标题）返回 -1 */
    public Long insert(Movie movie) {
        try {
            // The Movie is passed on as a DriveMovie, so the same null defaults apply. Any
            // DataAccessException becomes -1, and its cause is not passed to the caller.
            return driveMovieRepository.insert(movie);
        } catch (DataAccessException e) {
            return -1L;
        }
    }

    public int update(Movie m) {
        // Every listed column is overwritten, so null fields on m write null. description,
        // backdrop_url, casts and directors are left out, and the updated-row count is returned.
        return jdbc.update("UPDATE wp_drive_movie SET title = ?, subtitle = ?, resource_library = ?, maintainer = ?,"
                + " status = ?, category = ?, scrape_type = ?, rating = ?, poster_url = ?, tags = ? WHERE id = ? AND"
                + " user_id = ?", m.getTitle(), m.getSubtitle(), m.getResourceLibrary(), m.getMaintainer(),
                m.getStatus(), m.getCategory(), m.getScrapeType(), m.getRating(), m.getPosterUrl(), m.getTags(),
                m.getId(), m.getUserId());
    }

    public int deleteById(Long id, Long userId) {
        // Returns 0 for a row that is missing, owned by another user or already deleted.
        return jdbc.update("UPDATE wp_drive_movie SET status = 'deleted' WHERE id = ? AND user_id = ? AND" + ACTIVE,
                id, userId);
    }

    public int batchDelete(List<Long> ids, Long userId) {
        // ids must hold at least one entry, since one placeholder is made per id. args lists the
        // ids first and userId last, matching the IN list and then user_id.
        List<Object> args = new ArrayList<>(ids);
        args.add(userId);
        return jdbc.update("UPDATE wp_drive_movie SET status = 'deleted' WHERE id IN ("
                + String.join(",", Collections.nCopies(ids.size(), "?")) + ") AND user_id = ? AND" + ACTIVE,
                args.toArray());
    }

    public List<Map<String, Object>> findByIds(List<Long> ids) {
        // An empty list returns at once without querying.
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        // No owner filter here: any active id in the list is returned, ordered by id.
        return jdbc.query("SELECT * FROM wp_drive_movie WHERE id IN ("
                + String.join(",", Collections.nCopies(ids.size(), "?")) + ") AND" + ACTIVE + " ORDER BY id",
                RowMaps.CAMEL, ids.toArray());
    }

    public List<Map<String, Object>> findRandomMovies(Long userId, int count) {
        // RAND() has no seed here, so each call gives a new order, unlike the seeded daily pick in
        // DriveMovieRepository.
        return jdbc.query("SELECT * FROM wp_drive_movie WHERE user_id = ? AND" + ACTIVE + " ORDER BY RAND() LIMIT ?",
                RowMaps.CAMEL, userId, count);
    }

    /** 总数、各刮削状态数量、平均评分 */
    public Map<String, Object> getStatistics(Long userId) {
        // Each SUM adds 1 for every row whose condition holds, and COALESCE turns SUM's null on
        // zero rows into 0. avg_rating stays null when no movie has a rating, and pending counts
        // null, pending and scraping.
        return jdbc.queryForObject("SELECT COUNT(*) AS total_movies,"
                + " COALESCE(SUM(scrape_status = 'success'), 0) AS scraped_count,"
                + " COALESCE(SUM(scrape_status IS NULL OR scrape_status IN ('pending', 'scraping')), 0) AS pending_count,"
                + " COALESCE(SUM(scrape_status = 'failed'), 0) AS failed_count,"
                + " COALESCE(SUM(rating IS NOT NULL), 0) AS rated_count, ROUND(AVG(rating), 1) AS avg_rating"
                + " FROM wp_drive_movie WHERE user_id = ? AND" + ACTIVE, RowMaps.CAMEL, userId);
    }

    /** 待刮削：从未刮削成功（pending / failed / 无状态） */
    public List<Movie> findMoviesNeedingScrape(Long userId) {
        // Unlike pending_count in getStatistics, this list includes failed movies and leaves out
        // those still scraping.
        return jdbc.query("SELECT * FROM wp_drive_movie WHERE user_id = ? AND" + ACTIVE
                + " AND (scrape_status IS NULL OR scrape_status IN ('pending', 'failed')) ORDER BY id", MAPPER, userId);
    }

    /** 配置了 TMDB Key 的用户：id、username */
    public List<Map<String, Object>> findUsersWithTmdbKey() {
        return jdbc.query("SELECT id, username FROM wp_user WHERE is_deleted = 0 AND tmdb_api_key IS NOT NULL"
                + " AND tmdb_api_key <> '' ORDER BY id", RowMaps.CAMEL);
    }

    public void updateScrapeStatus(Long id, String status, String error) {
        // An error longer than 500 characters is cut to its first 500. The row is matched by id,
        // without the ACTIVE filter.
        jdbc.update("UPDATE wp_drive_movie SET scrape_status = ?, scrape_error = ? WHERE id = ?", status,
                error != null && error.length() > 500 ? error.substring(0, 500) : error, id);
    }

    public void updateRating(Long id, int rating) {
        // These single-column setters, like updateScrapeStatus, match by id only and also change
        // soft-deleted rows.
        jdbc.update("UPDATE wp_drive_movie SET rating = ? WHERE id = ?", rating, id);
    }

    public void updatePosterUrl(Long id, String url) {
        jdbc.update("UPDATE wp_drive_movie SET poster_url = ? WHERE id = ?", url, id);
    }

    public void updateBackdropUrl(Long id, String url) {
        jdbc.update("UPDATE wp_drive_movie SET backdrop_url = ? WHERE id = ?", url, id);
    }

    public void updateTags(Long id, String tags) {
        jdbc.update("UPDATE wp_drive_movie SET tags = ? WHERE id = ?", tags, id);
    }

    public void updateDescription(Long id, String description) {
        jdbc.update("UPDATE wp_drive_movie SET description = ? WHERE id = ?", description, id);
    }

    public void updateCasts(Long id, String casts) {
        driveMovieRepository.updateCasts(id, casts);
    }

    public void updateDirectors(Long id, String directors) {
        driveMovieRepository.updateDirectors(id, directors);
    }

    public void updateScrapeType(Long id, String scrapeType) {
        jdbc.update("UPDATE wp_drive_movie SET scrape_type = ? WHERE id = ?", scrapeType, id);
    }
}
