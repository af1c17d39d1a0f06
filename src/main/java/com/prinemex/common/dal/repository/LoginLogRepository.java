/*
 * Appends one row per login attempt and serves a filtered, paged view of the rows, newest first.
 * queryLoginLogs grows its WHERE clause and argument list together and counts with them. It then
 * appends the page size and offset for the list query.
 */
package com.prinemex.common.dal.repository;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * wp_login_log 数据访问；未知用户的登录记为 user_id 0
 */
@Repository
public class LoginLogRepository {

    private final JdbcTemplate jdbc;

    public LoginLogRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public void insert(Long userId, String username, String loginIp, String loginResult, String failReason,
                       String userAgent) {
        // The SQL takes userAgent before loginResult, unlike the parameter order. A user agent
        // longer than 500 characters keeps only its first 500, and login_time comes from the
        // database clock.
        jdbc.update("INSERT INTO wp_login_log (user_id, login_username, login_ip, user_agent, login_result,"
                + " fail_reason, login_time) VALUES (?, ?, ?, ?, ?, ?, NOW())",
                userId != null ? userId : 0L, username, loginIp,
                userAgent != null && userAgent.length() > 500 ? userAgent.substring(0, 500) : userAgent,
                loginResult, failReason);
    }

    /**
     * 分页查询；userId 为 null 时不限用户。日期为 yyyy-MM-dd，结束日期含当天
     */
    public Map<String, Object> queryLoginLogs(String username, String result, String startDate, String endDate,
                                              Long userId, int pageNo, int pageSize) {
        // "1 = 1" lets each optional filter be added as " AND ..." whether or not an earlier
        // filter was added.
        StringBuilder where = new StringBuilder(" WHERE 1 = 1");
        List<Object> args = new ArrayList<>();
        if (userId != null) {
            where.append(" AND user_id = ?");
            args.add(userId);
        }
        if (username != null && !username.isBlank()) {
            where.append(" AND login_username LIKE ?");
            args.add("%" + username.trim() + "%");
        }
        if (result != null && !result.isBlank()) {
            where.append(" AND login_result = ?");
            args.add(result.trim());
        }
        if (startDate != null && !startDate.isBlank()) {
            where.append(" AND login_time >= ?");
            // LocalDate.parse throws DateTimeParseException for text in any other format.
            args.add(LocalDate.parse(startDate.trim()).atStartOfDay());
        }
        if (endDate != null && !endDate.isBlank()) {
            where.append(" AND login_time < ?");
            // The bound is the start of the next day, used with <, so an end date D keeps every
            // login up to the midnight that ends D.
            args.add(LocalDate.parse(endDate.trim()).plusDays(1).atStartOfDay());
        }
        // Counted before the page values join args, so the count's arguments match its
        // placeholders.
        Long total = jdbc.queryForObject("SELECT COUNT(*) FROM wp_login_log" + where, Long.class, args.toArray());
        args.add(pageSize);
        args.add(RowMaps.offset(pageNo, pageSize));
        List<Map<String, Object>> list = jdbc.query("SELECT * FROM wp_login_log" + where
                + " ORDER BY login_time DESC, id DESC LIMIT ? OFFSET ?", RowMaps.CAMEL, args.toArray());
        return RowMaps.page(list, total, pageNo, pageSize);
    }
}
