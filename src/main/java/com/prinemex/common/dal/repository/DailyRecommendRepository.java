/*
 * Reads and writes the current day's recommendation list for a user. "Today" comes from
 * LocalDate.now() in the application's time zone, not from the database clock.
 */
package com.prinemex.common.dal.repository;

import com.prinemex.common.dal.dataobject.DailyRecommendDO;

import java.time.LocalDate;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * wp_daily_recommend 数据访问：每个用户每天一行
 */
@Repository
public class DailyRecommendRepository {

    private static final BeanPropertyRowMapper<DailyRecommendDO> MAPPER =
            new BeanPropertyRowMapper<>(DailyRecommendDO.class);

    private final JdbcTemplate jdbc;

    public DailyRecommendRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public DailyRecommendDO findTodayRecommend(Long userId) {
        // Returns null when no row exists for today yet.
        return jdbc.query("SELECT * FROM wp_daily_recommend WHERE user_id = ? AND recommend_date = ?", MAPPER, userId,
                LocalDate.now()).stream().findFirst().orElse(null);
    }

    public void saveOrUpdateTodayRecommend(Long userId, String movieIds) {
        // On conflict the upsert replaces only movie_ids and leaves create_time as it was. Keeping
        // one row per user and day depends on a unique key over user_id and recommend_date.
        jdbc.update("INSERT INTO wp_daily_recommend (user_id, recommend_date, movie_ids) VALUES (?, ?, ?)"
                + " ON DUPLICATE KEY UPDATE movie_ids = VALUES(movie_ids)", userId, LocalDate.now(), movieIds);
    }
}
