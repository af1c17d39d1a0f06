/*
 * Bean for a wp_drive_movie row, where one row carries both the stored file (object name, URL,
 * size, MIME type) and its movie metadata and scrape state. Lombok @Data supplies the accessors.
 * The defaults mark a new row as active, with scrapeType none and scrapeStatus pending, and stored
 * as metadata.
 */
package com.prinemex.common.entity;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 网盘电影（wp_drive_movie 表，文件与电影合并）；Movie 与 DriveMovieDO 是同一行的别名
 */
@Data
@NoArgsConstructor
public class DriveMovie {
    private Long id;
    /**
     * driveId and folderId default to 0 rather than null.
     */
    private Long driveId = 0L;
    private Long folderId = 0L;
    private Long userId;
    private String title;
    private String subtitle;
    private String originalName;
    private String minioObjectName;
    private String minioUrl;
    private String mimeType;
    private Long fileSize = 0L;
    private String extension;
    private String description;
    private String resourceLibrary;
    private String maintainer;
    private String status = "active";
    private String category;
    private String scrapeType = "none";
    private String scrapeStatus = "pending";
    private String scrapeError;
    private Integer rating;
    private String posterUrl;
    private String backdropUrl;
    private String tags;
    private String casts;
    private String directors;
    private String openlistFilePath;
    /** metadata / openlist */
    private String storageType = "metadata";
    private LocalDateTime updateTime;
    private LocalDateTime createTime;

    /**
     * Sets location, owner, title and original file name; every other field keeps its default.
     */
    public DriveMovie(Long driveId, Long folderId, Long userId, String title, String originalName) {
        this.driveId = driveId;
        this.folderId = folderId;
        this.userId = userId;
        this.title = title;
        this.originalName = originalName;
    }
}
