/*
 * Bean for a user's OpenList connection, holding the decrypted credentials and the cached login
 * token with its expiry.
 */
package com.prinemex.common.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 用户 OpenList 连接配置（wp_user_openlist 表）；地址、账号、密码在库中加密，这里是明文
 */
@Data
public class UserOpenlist {
    private Long id;
    private Long userId;
    private String openlistUrl;
    private String openlistUsername;
    private String openlistPassword;
    private String storageId;
    private String mountPath;
    private String token;
    /** Token 过期时间戳（毫秒） */
    private Long tokenExpireTime;
    private String status;
    private LocalDateTime lastHeartbeatTime;
    private String heartbeatStatus;
    private String heartbeatError;
    private LocalDateTime createTime;
    private LocalDateTime updateTime;

    /**
     * True only for a non-blank token whose expiry, in epoch milliseconds, is still ahead of the
     * system clock. A missing expiry counts as expired.
     */
    public boolean isTokenValid() {
        return token != null && !token.isBlank() && tokenExpireTime != null
                && System.currentTimeMillis() < tokenExpireTime;
    }
}
