/*
 * Bean for a wp_user row with Lombok accessors, plus two checks over the coded status and userType
 * fields.
 */
package com.prinemex.common.entity;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户（wp_user 表）
 */
@Data
@NoArgsConstructor
public class User {
    private Long id;
    private String username;
    private String password;
    private String email;
    private String phone;
    private String realName;
    private String avatarUrl;
    /** 0=禁用, 1=正常, 2=锁定 */
    private Integer status;
    /** 0=普通, 1=VIP, 2=管理员 */
    private Integer userType;
    private String lastLoginIp;
    private LocalDateTime lastLoginTime;
    private LocalDateTime lockUntil;
    private Integer failCount;
    /** Jasypt 加密存储 */
    private String tmdbApiKey;
    private Integer isDeleted;
    private String remark;
    private LocalDateTime updateTime;
    private LocalDateTime createTime;

    /**
     * The remaining fields stay null. UserRepository.insert supplies defaults for status, userType
     * and isDeleted.
     */
    public User(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Only status 1 counts as active; null, 0 and 2 do not.
     */
    public boolean isActive() {
        return status != null && status == 1;
    }

    public boolean isAdmin() {
        return userType != null && userType == 2;
    }
}
