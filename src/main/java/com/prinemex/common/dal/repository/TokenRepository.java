/*
 * Persists issued login tokens in encrypted form and checks a presented token against them.
 * isValid uses the user id carried inside the token to narrow the rows, then decrypts each
 * candidate and compares plaintext.
 */
package com.prinemex.common.dal.repository;

import com.prinemex.common.util.EncryptUtil;
import com.prinemex.common.util.TokenUtil;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * wp_user_token 数据访问；令牌值以 Jasypt 加密存储
 */
@Repository
public class TokenRepository {

    private final JdbcTemplate jdbc;

    public TokenRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public void save(Long userId, String token, String deviceInfo, String ipAddress, LocalDateTime expireTime) {
        // New rows start with status 1. Only status 1 rows with a future expire_time are
        // considered by isValid.
        jdbc.update("INSERT INTO wp_user_token (user_id, token, device_info, ip_address, expire_time, status)"
                + " VALUES (?, ?, ?, ?, ?, 1)", userId, EncryptUtil.encrypt(token), deviceInfo, ipAddress, expireTime);
    }

    /** 令牌属于其用户的一条未撤销、未过期记录时有效 */
    public boolean isValid(String token) {
        // A token from which no user id can be read is rejected without querying the database.
        Long userId = TokenUtil.getUserId(token);
        if (userId == null) {
            return false;
        }
        // Newest rows are decrypted first, and the loop stops at the first plaintext match.
        List<String> stored = jdbc.queryForList("SELECT token FROM wp_user_token"
                + " WHERE user_id = ? AND status = 1 AND expire_time > NOW() ORDER BY id DESC", String.class, userId);
        for (String encrypted : stored) {
            try {
                if (token.equals(EncryptUtil.decrypt(encrypted))) {
                    return true;
                }
            } catch (Exception ignored) {
                // 无法解密的记录视为不匹配
            }
        }
        return false;
    }
}
