/*
 * Keeps one OpenList connection per user in wp_user_openlist. The URL, username and password are
 * encrypted on save and decrypted by MAPPER on every read, so callers only handle plaintext
 * UserOpenlist objects. The token and the other columns are stored as given. save upserts the row
 * and reactivates it, while the update methods touch only the token columns or the heartbeat
 * columns.
 */
package com.prinemex.common.dal.repository;

import com.prinemex.common.entity.UserOpenlist;
import com.prinemex.common.util.EncryptUtil;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * wp_user_openlist 数据访问；地址、账号、密码加密存储，读出时解密
 */
@Repository
public class UserOpenlistRepository {

    /**
     * Fills UserOpenlist by column name. MAPPER wraps it and adds decryption.
     */
    private static final BeanPropertyRowMapper<UserOpenlist> ROW = new BeanPropertyRowMapper<>(UserOpenlist.class);
    private static final RowMapper<UserOpenlist> MAPPER = (rs, rowNum) -> {
        // Decryption runs per mapped row, so an exception from EncryptUtil.decrypt propagates out
        // of the whole query.
        UserOpenlist config = ROW.mapRow(rs, rowNum);
        config.setOpenlistUrl(EncryptUtil.decrypt(config.getOpenlistUrl()));
        config.setOpenlistUsername(EncryptUtil.decrypt(config.getOpenlistUsername()));
        config.setOpenlistPassword(EncryptUtil.decrypt(config.getOpenlistPassword()));
        return config;
    };

    private final JdbcTemplate jdbc;

    public UserOpenlistRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Returns null when the user has no binding.
     */
    public UserOpenlist findByUserId(Long userId) {
        return jdbc.query("SELECT * FROM wp_user_openlist WHERE user_id = ?", MAPPER, userId)
                .stream().findFirst().orElse(null);
    }

    public List<UserOpenlist> findAllActive() {
        // Returns only rows with status active, in id order.
        return jdbc.query("SELECT * FROM wp_user_openlist WHERE status = 'active' ORDER BY id", MAPPER);
    }

    /** 新建或覆盖用户的绑定 */
    public void save(UserOpenlist c) {
        // On a duplicate key the connection fields, mount path and token are replaced and status
        // is forced back to active. storage_id and the heartbeat columns are left as they were.
        jdbc.update("INSERT INTO wp_user_openlist (user_id, openlist_url, openlist_username, openlist_password,"
                + " mount_path, token, token_expire_time, status) VALUES (?, ?, ?, ?, ?, ?, ?, 'active')"
                + " ON DUPLICATE KEY UPDATE openlist_url = VALUES(openlist_url),"
                + " openlist_username = VALUES(openlist_username), openlist_password = VALUES(openlist_password),"
                + " mount_path = VALUES(mount_path), token = VALUES(token), token_expire_time = VALUES(token_expire_time),"
                + " status = 'active'", c.getUserId(), EncryptUtil.encrypt(c.getOpenlistUrl()),
                EncryptUtil.encrypt(c.getOpenlistUsername()), EncryptUtil.encrypt(c.getOpenlistPassword()),
                c.getMountPath(), c.getToken(), c.getTokenExpireTime());
    }

    public int deleteByUserId(Long userId) {
        return jdbc.update("DELETE FROM wp_user_openlist WHERE user_id = ?", userId);
    }

    public void updateToken(Long userId, String token, long expireTime) {
        // expireTime is epoch milliseconds, the same unit UserOpenlist.isTokenValid compares
        // against.
        jdbc.update("UPDATE wp_user_openlist SET token = ?, token_expire_time = ? WHERE user_id = ?", token, expireTime,
                userId);
    }

    public void updateHeartbeat(Long userId, String status, String error) {
        // Error text is cut to its first 500 characters, and a null error clears the column.
        // last_heartbeat_time takes the database clock.
        jdbc.update("UPDATE wp_user_openlist SET heartbeat_status = ?, heartbeat_error = ?, last_heartbeat_time = NOW()"
                + " WHERE user_id = ?", status, error != null && error.length() > 500 ? error.substring(0, 500) : error,
                userId);
    }
}
