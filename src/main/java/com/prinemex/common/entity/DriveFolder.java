/*
 * Bean for a wp_drive_folder row, with accessors generated by Lombok @Data. parentId, sortOrder,
 * depth and the counters start at zero.
 */
package com.prinemex.common.entity;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 网盘文件夹（wp_drive_folder 表）
 */
@Data
@NoArgsConstructor
public class DriveFolder {
    private Long id;
    private Long driveId;
    private Long userId;
    /**
     * Stays 0 when the no-arg constructor is used.
     */
    private Long parentId = 0L;
    private String name;
    private String description;
    private Integer sortOrder = 0;
    private Integer depth = 0;
    private Integer childFolderCount = 0;
    private Integer fileCount = 0;
    private Long totalSize = 0L;
    private LocalDateTime updateTime;
    private LocalDateTime createTime;

    /**
     * Unlike the no-arg path, this constructor copies parentId from the argument, which can
     * replace the 0 default with null.
     */
    public DriveFolder(Long driveId, Long userId, Long parentId, String name, String description) {
        this.driveId = driveId;
        this.userId = userId;
        this.parentId = parentId;
        this.name = name;
        this.description = description;
    }
}
