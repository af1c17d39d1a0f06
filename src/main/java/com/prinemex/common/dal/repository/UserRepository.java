/*
 * Reads and writes wp_user rows, mapping single users to User beans and list pages to camelCase
 * maps. Lookups, profile updates, soft delete and the paged search all require is_deleted = 0. The
 * login bookkeeping updates (fail count, lock, last login) match by id alone. updateUser and
 * queryUsers build SQL from fixed column fragments and bind every caller value as a parameter.
 */
package com.prinemex.common.dal.repository;

import com.prinemex.common.entity.User;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * wp_user 数据访问；已逻辑删除（is_deleted=1）的用户不参与查询
 */
@Repository
public class UserRepository {

    /**
     * Matches snake_case columns to User properties.
     */
    private static final BeanPropertyRowMapper<User> MAPPER = new BeanPropertyRowMapper<>(User.class);
    /**
     * Explicit column list for queryUsers, so password and tmdb_api_key are never part of list
     * results.
     */
    private static final String LIST_COLUMNS = "id, username, email, phone, real_name, avatar_url, status, user_type,"
            + " last_login_ip, last_login_time, lock_until, fail_count, remark, update_time, create_time";

    private final JdbcTemplate jdbc;

    public UserRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public User findById(Long id) {
        // Returns null for an unknown id or a soft-deleted user.
        return jdbc.query("SELECT * FROM wp_user WHERE id = ? AND is_deleted = 0", MAPPER, id)
                .stream().findFirst().orElse(null);
    }

    public User findByUsername(String username) {
        return jdbc.query("SELECT * FROM wp_user WHERE username = ? AND is_deleted = 0", MAPPER, username)
                .stream().findFirst().orElse(null);
    }

    public int insert(User user) {
        // A null status, userType or isDeleted defaults to 1, 0 and 0, and create_time takes the
        // database clock. Returns the affected row count, not the new id.
        return jdbc.update("INSERT INTO wp_user (username, password, email, phone, real_name, status, user_type,"
                + " is_deleted, create_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, NOW())", user.getUsername(),
                user.getPassword(), user.getEmail(), user.getPhone(), user.getRealName(),
                user.getStatus() != null ? user.getStatus() : 1, user.getUserType() != null ? user.getUserType() : 0,
                user.getIsDeleted() != null ? user.getIsDeleted() : 0);
    }

    public void incrementFailCount(Long id) {
        // The increment happens in SQL rather than as a read-modify-write, so each call adds
        // exactly one.
        jdbc.update("UPDATE wp_user SET fail_count = fail_count + 1 WHERE id = ?", id);
    }

    public void resetFailCount(Long id) {
        jdbc.update("UPDATE wp_user SET fail_count = 0 WHERE id = ?", id);
    }

    public void updateLockUntil(Long id, LocalDateTime lockUntil) {
        jdbc.update("UPDATE wp_user SET lock_until = ? WHERE id = ?", lockUntil, id);
    }

    public void clearLockUntil(Long id) {
        jdbc.update("UPDATE wp_user SET lock_until = NULL WHERE id = ?", id);
    }

    public void updateLastLoginInfo(Long id, String ip, LocalDateTime time) {
        jdbc.update("UPDATE wp_user SET last_login_ip = ?, last_login_time = ? WHERE id = ?", ip, time, id);
    }

    public int updateUsername(Long id, String username) {
        return jdbc.update("UPDATE wp_user SET username = ? WHERE id = ? AND is_deleted = 0", username, id);
    }

    public int updateAvatarUrl(Long id, String avatarUrl) {
        return jdbc.update("UPDATE wp_user SET avatar_url = ? WHERE id = ? AND is_deleted = 0", avatarUrl, id);
    }

    public int updateTmdbApiKey(Long id, String encryptedKey) {
        return jdbc.update("UPDATE wp_user SET tmdb_api_key = ? WHERE id = ? AND is_deleted = 0", encryptedKey, id);
    }

    /** 只更新非 null 的字段；没有字段时返回 0 */
    public int updateUser(Long id, String email, String phone, String realName, Integer status, Integer userType) {
        // For example, if only email and status are given, the statement becomes SET email = ?,
        // status = ? with args [email, status, id].
        List<String> sets = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        addSet(sets, args, "email", email);
        addSet(sets, args, "phone", phone);
        addSet(sets, args, "real_name", realName);
        addSet(sets, args, "status", status);
        addSet(sets, args, "user_type", userType);
        // With nothing to change, no query runs and 0 rows are reported.
        if (sets.isEmpty()) {
            return 0;
        }
        // id goes last to fill the WHERE placeholder that follows the SET placeholders.
        args.add(id);
        return jdbc.update("UPDATE wp_user SET " + String.join(", ", sets) + " WHERE id = ? AND is_deleted = 0",
                args.toArray());
    }

    public int softDelete(Long id) {
        // Returns 0 when the user is missing or already deleted, so a second call reports 0.
        return jdbc.update("UPDATE wp_user SET is_deleted = 1 WHERE id = ? AND is_deleted = 0", id);
    }

    /** 分页查询（用户名模糊、状态、类型），不含密码与 TMDB Key */
    public Map<String, Object> queryUsers(String username, Integer status, Integer userType, int pageNo, int pageSize) {
        StringBuilder where = new StringBuilder(" WHERE is_deleted = 0");
        List<Object> args = new ArrayList<>();
        // A null or blank name adds no filter. Otherwise the trimmed name is wrapped in % for a
        // contains match.
        if (username != null && !username.isBlank()) {
            where.append(" AND username LIKE ?");
            args.add("%" + username.trim() + "%");
        }
        if (status != null) {
            where.append(" AND status = ?");
            args.add(status);
        }
        if (userType != null) {
            where.append(" AND user_type = ?");
            args.add(userType);
        }
        // The count runs before LIMIT and OFFSET are appended, so args holds only the filter
        // values at this point.
        Long total = jdbc.queryForObject("SELECT COUNT(*) FROM wp_user" + where, Long.class, args.toArray());
        // A pageSize below 1 becomes 1. This keeps LIMIT positive and the divisor in RowMaps.page
        // non-zero.
        pageSize = Math.max(1, pageSize);
        args.add(pageSize);
        args.add(RowMaps.offset(pageNo, pageSize));
        List<Map<String, Object>> list = jdbc.query("SELECT " + LIST_COLUMNS + " FROM wp_user" + where
                + " ORDER BY id LIMIT ? OFFSET ?", RowMaps.CAMEL, args.toArray());
        return RowMaps.page(list, total, pageNo, pageSize);
    }

    /**
     * Null values are skipped, so updateUser can never set a column to NULL.
     */
    private static void addSet(List<String> sets, List<Object> args, String column, Object value) {
        if (value != null) {
            sets.add(column + " = ?");
            args.add(value);
        }
    }
}
