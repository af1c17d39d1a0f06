/*
 * Bean for a wp_drive row, with accessors, equals and toString generated by Lombok @Data. The
 * counters and size start at zero and status starts at active, so a newly built drive has defined
 * values before it is saved.
 */
package com.prinemex.common.entity;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 网盘（wp_drive 表）
 */
@Data
@NoArgsConstructor
public class Drive {
    private Long id;
    private Long userId;
    private String name;
    private String description;
    private String logoUrl;
    /** normal / recycling */
    private String logoStatus;
    private LocalDateTime logoLastAccessTime;
    private Integer folderCount = 0;
    private Integer fileCount = 0;
    private Long totalSize = 0L;
    private String status = "active";
    private String openlistStorageId;
    private String openlistMountPath;
    private LocalDateTime updateTime;
    private LocalDateTime createTime;

    /**
     * Sets only the owner, name and description; every other field keeps its default.
     */
    public Drive(Long userId, String name, String description) {
        this.userId = userId;
        this.name = name;
        this.description = description;
    }
}
