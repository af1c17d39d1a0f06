/*
 * Lombok @Data bean for a wp_icon navigation entry. It sets no defaults, so every field starts
 * null.
 */
package com.prinemex.common.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 导航图标（wp_icon 表）
 */
@Data
public class Icon {
    private Long id;
    private Long userId;
    private String name;
    private String url;
    private String internalUrl;
    /** external / internal / both */
    private String linkType;
    private String description;
    private Integer sortOrder;
    private String status;
    private String logoUrl;
    private LocalDateTime createTime;
    private LocalDateTime updateTime;
}
