/*
 * Brings the MySQL schema for drives, folders, movies, icons, OpenList bindings, users, user
 * tokens, login logs, TMDB caching, scraper logs and daily recommendations up to the shape the
 * application's queries use. init times the work and prints a banner around a single call to
 * checkAndFixDatabaseSchema. That method does every step on one connection and leaves the
 * existence checks to SchemaUtil's information_schema queries. It also migrates
 * wp_drive_movie.overview into description and drops that column and wp_drive.icon. All progress
 * is written to standard output or standard error, not to a logger.
 */
package com.prinemex.config;

import com.prinemex.common.util.DBUtil;
import com.prinemex.common.util.SchemaUtil;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.Resource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.springframework.stereotype.Component;

/**
 * Spring component that creates the prinemex tables and adds missing columns once, when the bean is
 * initialised. Each step checks before it changes anything, so running it on every startup is
 * meant to leave an existing schema as it is.
 */
@Component
public class DatabaseInitializer {
    /**
     * The only data source used here; each run takes one connection from it, and
     * checkAndFixDatabaseSchema closes it when it finishes.
     */
    @Resource
    private DBUtil dbUtil;

    /**
     * Runs after dbUtil is injected and before the bean is handed out, so the schema work finishes
     * before later beans are created.
     */
    @PostConstruct
    public void init() {
        System.out.println("========================================");
        System.out.println("  [DatabaseInitializer] 网盘服务数据库初始化...");
        System.out.println("========================================");
        // Start time for the duration printed in the closing banner.
        long startTime = System.currentTimeMillis();
        // This becomes false only when an exception escapes the schema check. A missing connection
        // returns early without throwing, so it is still reported as success.
        boolean initSuccess = true;
        try {
            // Every exception is caught here, so a schema failure never stops application startup.
            // The app then runs against whatever schema the database has, and the only trace is
            // the log.
            checkAndFixDatabaseSchema();
            // Also printed after the early return for a missing connection, since that path does
            // not throw.
            System.out.println("✓ 数据库初始化检查完成！");
        } catch (Exception e) {
            // Only the message goes to standard error here; the stack trace printed next shows
            // which step failed.
            System.err.println("⚠ 数据库初始化警告：" + e.getMessage());
            e.printStackTrace();
            initSuccess = false;
        }
        // Covers the whole schema check: a start at 1,000 ms and an end at 1,350 ms print 350ms.
        long duration = System.currentTimeMillis() - startTime;
        System.out.println("========================================");
        // The banner choice depends only on initSuccess, so a skipped check still prints the
        // success line.
        if (initSuccess) {
            System.out.println("  ✓ 数据库初始化成功！耗时：" + duration + "ms");
        } else {
            System.out.println("  ⚠ 数据库初始化存在警告，耗时：" + duration + "ms");
        }
        System.out.println("========================================");
    }

    /**
     * Order matters: tables are created first, then columns are added, then obsolete columns are
     * dropped. The ALTER steps need their tables to exist, and the final check relies on the
     * logo_url step having already run.
     */
    private void checkAndFixDatabaseSchema() throws SQLException {
        // A null resource is allowed in try-with-resources; close is skipped for it, so the null
        // check below is reached rather than a NullPointerException.
        try (Connection conn = dbUtil.getConnection()) {
            // Skips all table and column work without throwing, so init still prints its success
            // banner.
            if (conn == null || conn.isClosed()) {
                // Goes to standard error, while the banner in init still reports success.
                System.err.println("✗ 无法获取数据库连接，跳过表结构检查");
                return;
            }

            // 1. 创建网盘表
            SchemaUtil.createTableIfNotExists(conn, "wp_drive",
                "CREATE TABLE IF NOT EXISTS wp_drive (\n" +
                "    id              BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT '网盘ID',\n" +
                "    user_id         BIGINT NOT NULL COMMENT '所属用户ID',\n" +
                "    name            VARCHAR(100) NOT NULL COMMENT '网盘名称',\n" +
                "    description     VARCHAR(500) DEFAULT NULL COMMENT '网盘描述',\n" +
                "    logo_url        TEXT DEFAULT NULL COMMENT '网盘Logo URL（MinIO存储链接）',\n" +
                "    folder_count    INT NOT NULL DEFAULT 0 COMMENT '文件夹数量',\n" +
                "    file_count      INT NOT NULL DEFAULT 0 COMMENT '文件数量',\n" +
                "    total_size      BIGINT NOT NULL DEFAULT 0 COMMENT '总大小（字节）',\n" +
                "    status          VARCHAR(20) NOT NULL DEFAULT 'active' COMMENT '状态：active/disabled',\n" +
                "    update_time     DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',\n" +
                "    create_time     DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',\n" +
                "    INDEX idx_user_id (user_id),\n" +
                "    INDEX idx_status (status)\n" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='网盘表'\n");

            // 2. 创建网盘文件夹表
            SchemaUtil.createTableIfNotExists(conn, "wp_drive_folder",
                "CREATE TABLE IF NOT EXISTS wp_drive_folder (\n" +
                "    id                  BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT '文件夹ID',\n" +
                "    drive_id            BIGINT NOT NULL COMMENT '所属网盘ID',\n" +
                "    user_id             BIGINT NOT NULL COMMENT '所属用户ID',\n" +
                "    parent_id           BIGINT NOT NULL DEFAULT 0 COMMENT '父文件夹ID（0=根目录）',\n" +
                "    name                VARCHAR(200) NOT NULL COMMENT '文件夹名称',\n" +
                "    description         VARCHAR(500) DEFAULT NULL COMMENT '文件夹描述',\n" +
                "    sort_order          INT NOT NULL DEFAULT 0 COMMENT '排序权重',\n" +
                "    depth               INT NOT NULL DEFAULT 0 COMMENT '层级深度',\n" +
                "    child_folder_count  INT NOT NULL DEFAULT 0 COMMENT '子文件夹数量',\n" +
                "    file_count          INT NOT NULL DEFAULT 0 COMMENT '文件数量',\n" +
                "    total_size          BIGINT NOT NULL DEFAULT 0 COMMENT '总大小（字节）',\n" +
                "    update_time         DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',\n" +
                "    create_time         DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',\n" +
                "    INDEX idx_drive_id (drive_id),\n" +
                "    INDEX idx_user_id (user_id),\n" +
                "    INDEX idx_parent_id (drive_id, parent_id)\n" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='网盘文件夹表'\n");

            // 3. 创建网盘电影表（文件与电影合并）
            SchemaUtil.createTableIfNotExists(conn, "wp_drive_movie",
                "CREATE TABLE IF NOT EXISTS wp_drive_movie (\n" +
                "    id                  BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT '电影ID',\n" +
                "    drive_id            BIGINT NOT NULL COMMENT '所属网盘ID',\n" +
                "    folder_id           BIGINT NOT NULL DEFAULT 0 COMMENT '所属文件夹ID（0=根目录）',\n" +
                "    user_id             BIGINT NOT NULL COMMENT '所属用户ID',\n" +
                "    title               VARCHAR(300) NOT NULL COMMENT '电影标题',\n" +
                "    subtitle            VARCHAR(300) DEFAULT NULL COMMENT '电影副标题',\n" +
                "    original_name       VARCHAR(300) DEFAULT NULL COMMENT '原始文件名',\n" +
                "    minio_object_name   VARCHAR(500) DEFAULT NULL COMMENT 'MinIO对象名称',\n" +
                "    minio_url           TEXT DEFAULT NULL COMMENT 'MinIO访问URL（加密存储）',\n" +
                "    mime_type           VARCHAR(100) DEFAULT NULL COMMENT 'MIME类型',\n" +
                "    file_size           BIGINT NOT NULL DEFAULT 0 COMMENT '文件大小（字节）',\n" +
                "    extension           VARCHAR(20) DEFAULT NULL COMMENT '文件扩展名',\n" +
                "    description         TEXT DEFAULT NULL COMMENT '电影描述',\n" +
                "    resource_library    VARCHAR(100) DEFAULT NULL COMMENT '资源库来源',\n" +
                "    maintainer          VARCHAR(100) DEFAULT NULL COMMENT '维护者',\n" +
                "    status              VARCHAR(20) NOT NULL DEFAULT 'active' COMMENT '状态：active/deleted',\n" +
                "    category            VARCHAR(50) DEFAULT NULL COMMENT '分类',\n" +
                "    scrape_type         VARCHAR(20) DEFAULT 'none' COMMENT '刮削类型：tmdb/manual/none',\n" +
                "    scrape_status       VARCHAR(20) DEFAULT 'pending' COMMENT '刮削状态：pending/scraping/success/failed',\n" +
                "    scrape_error        VARCHAR(500) DEFAULT NULL COMMENT '刮削失败原因',\n" +
                "    rating              INT DEFAULT NULL COMMENT '评分（0-100）',\n" +
                "    poster_url          TEXT DEFAULT NULL COMMENT '海报URL（竖版，加密存储）',\n" +
                "    backdrop_url        TEXT DEFAULT NULL COMMENT '背景图URL（横版，加密存储）',\n" +
                "    tags                VARCHAR(500) DEFAULT NULL COMMENT '标签（逗号分隔）',\n" +
                "    casts               VARCHAR(500) DEFAULT NULL COMMENT '主演（逗号分隔，TMDB刮削）',\n" +
                "    directors           VARCHAR(200) DEFAULT NULL COMMENT '导演（逗号分隔，TMDB刮削）',\n" +
                "    update_time         DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',\n" +
                "    create_time         DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',\n" +
                "    INDEX idx_drive_id (drive_id),\n" +
                "    INDEX idx_user_id (user_id),\n" +
                "    INDEX idx_folder_id (drive_id, folder_id),\n" +
                "    INDEX idx_status (status),\n" +
                "    INDEX idx_rating (rating),\n" +
                "    INDEX idx_scrape_type (scrape_type)\n" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='网盘电影表（文件与电影合并）'\n");

            // 4. 创建 Icon 表（如果不存在）
            SchemaUtil.createTableIfNotExists(conn, "wp_icon",
                "CREATE TABLE IF NOT EXISTS wp_icon (\n" +
                "    id              BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT 'Icon ID',\n" +
                "    user_id         BIGINT NOT NULL COMMENT '所属用户ID',\n" +
                "    name            VARCHAR(100) NOT NULL COMMENT 'Icon 名称',\n" +
                "    url             VARCHAR(500) DEFAULT NULL COMMENT '外网链接 URL',\n" +
                "    internal_url    VARCHAR(500) DEFAULT NULL COMMENT '内网链接 URL',\n" +
                "    link_type       VARCHAR(20) NOT NULL DEFAULT 'external' COMMENT '链接类型：external（仅外网）/ internal（仅内网）/ both（内外网）',\n" +
                "    description     VARCHAR(500) DEFAULT NULL COMMENT 'Icon 描述',\n" +
                "    sort_order      INT NOT NULL DEFAULT 0 COMMENT '排序值（数字越小越靠前）',\n" +
                "    status          VARCHAR(20) NOT NULL DEFAULT 'active' COMMENT '状态：active/disabled',\n" +
                "    logo_url        VARCHAR(500) DEFAULT NULL COMMENT 'Logo 图片 URL（MinIO 存储）',\n" +
                "    create_time     DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',\n" +
                "    update_time     DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',\n" +
                "    INDEX idx_user_id (user_id),\n" +
                "    INDEX idx_status (status),\n" +
                "    INDEX idx_sort_order (sort_order)\n" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='Icon 表'\n");
            // 5. 创建用户 OpenList 配置表
            SchemaUtil.createTableIfNotExists(conn, "wp_user_openlist",
                "CREATE TABLE IF NOT EXISTS wp_user_openlist (\n" +
                "    id                  BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT '主键ID',\n" +
                "    user_id             BIGINT NOT NULL COMMENT '用户ID（关联 wp_user 表）',\n" +
                "    openlist_url        VARCHAR(200) NOT NULL COMMENT 'OpenList 服务地址（加密存储）',\n" +
                "    openlist_username   VARCHAR(100) NOT NULL COMMENT 'OpenList 账号（加密存储）',\n" +
                "    openlist_password   VARCHAR(200) NOT NULL COMMENT 'OpenList 密码（加密存储）',\n" +
                "    storage_id          VARCHAR(50) DEFAULT NULL COMMENT 'OpenList 存储ID（用户在 OpenList 后台配置的存储）',\n" +
                "    mount_path          VARCHAR(200) DEFAULT NULL COMMENT '挂载路径，如 /uc',\n" +
                "    token               VARCHAR(500) DEFAULT NULL COMMENT 'OpenList API Token（缓存，避免重复登录）',\n" +
                "    token_expire_time   BIGINT DEFAULT NULL COMMENT 'Token 过期时间戳（毫秒）',\n" +
                "    status              VARCHAR(20) NOT NULL DEFAULT 'active' COMMENT '状态：active/disabled',\n" +
                "    last_heartbeat_time DATETIME DEFAULT NULL COMMENT '最后一次心跳检测时间',\n" +
                "    heartbeat_status    VARCHAR(20) DEFAULT NULL COMMENT '心跳状态：success/failed',\n" +
                "    heartbeat_error     VARCHAR(500) DEFAULT NULL COMMENT '心跳检测失败原因',\n" +
                "    create_time         DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',\n" +
                "    update_time         DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',\n" +
                "    UNIQUE KEY uk_user_id (user_id),\n" +
                "    INDEX idx_status (status)\n" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='用户 OpenList 连接配置表'\n");
            // ==================== 第一步：确保wp_user表存在 ====================

            SchemaUtil.createTableIfNotExists(conn, "wp_user", """
                CREATE TABLE IF NOT EXISTS wp_user (
                    id              BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT '用户ID',
                    username        VARCHAR(50) NOT NULL COMMENT '用户名',
                    password        VARCHAR(100) NOT NULL COMMENT '密码（加盐加密）',
                    email           VARCHAR(100) DEFAULT NULL COMMENT '邮箱地址',
                    phone           VARCHAR(20) DEFAULT NULL COMMENT '手机号码',
                    real_name       VARCHAR(50) DEFAULT NULL COMMENT '真实姓名',
                    avatar_url      TEXT DEFAULT NULL COMMENT '头像URL',
                    status          TINYINT NOT NULL DEFAULT 1 COMMENT '状态：0=禁用, 1=正常, 2=锁定',
                    user_type       TINYINT NOT NULL DEFAULT 0 COMMENT '用户类型：0=普通, 1=VIP, 2=管理员',
                    last_login_ip   VARCHAR(50) DEFAULT NULL COMMENT '最后登录IP',
                    last_login_time DATETIME DEFAULT NULL COMMENT '最后登录时间',
                    lock_until      DATETIME DEFAULT NULL COMMENT '锁定截止时间（NULL=未锁定）',
                    fail_count      INT NOT NULL DEFAULT 0 COMMENT '连续登录失败次数',
                    tmdb_api_key    VARCHAR(500) DEFAULT NULL COMMENT 'TMDB API Key（Jasypt加密存储）',
                    is_deleted      TINYINT NOT NULL DEFAULT 0 COMMENT '逻辑删除：0=未删除, 1=已删除',
                    remark          VARCHAR(500) DEFAULT NULL COMMENT '备注信息',
                    update_time     DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
                    create_time     DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
                    UNIQUE KEY uk_username (username),
                    INDEX idx_email (email),
                    INDEX idx_status (status),
                    INDEX idx_user_type (user_type)
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='用户表'
                """);

            // ==================== 第二步：确保wp_user_token表存在 ====================

            SchemaUtil.createTableIfNotExists(conn, "wp_user_token", """
                CREATE TABLE IF NOT EXISTS wp_user_token (
                    id          BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT '记录ID',
                    user_id     BIGINT NOT NULL COMMENT '关联用户ID',
                    token       VARCHAR(500) NOT NULL COMMENT '令牌值（Jasypt加密存储）',
                    device_info VARCHAR(200) DEFAULT NULL COMMENT '设备信息（User-Agent摘要）',
                    ip_address  VARCHAR(50) DEFAULT NULL COMMENT '创建时的IP地址',
                    expire_time DATETIME NOT NULL COMMENT '过期时间',
                    status      TINYINT NOT NULL DEFAULT 1 COMMENT '状态：1-有效，0-已撤销',
                    create_time DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
                    INDEX idx_user_id (user_id),
                    INDEX idx_user_status (user_id, status),
                    INDEX idx_token (token(100)),
                    INDEX idx_expire_time (expire_time)
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci
                  COMMENT='用户令牌表'""");

            // ==================== 第三步：确保wp_login_log表存在 ====================

            SchemaUtil.createTableIfNotExists(conn, "wp_login_log", """
                CREATE TABLE IF NOT EXISTS wp_login_log (
                    id              BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT '记录ID',
                    user_id         BIGINT NOT NULL COMMENT '关联用户ID',
                    login_username  VARCHAR(50) NOT NULL COMMENT '登录用户名',
                    login_ip        VARCHAR(50) DEFAULT NULL COMMENT '登录IP地址',
                    user_agent      VARCHAR(500) DEFAULT NULL COMMENT '浏览器User-Agent',
                    login_result    VARCHAR(20) NOT NULL DEFAULT 'success' COMMENT '登录结果：success/fail',
                    fail_reason     VARCHAR(200) DEFAULT NULL COMMENT '失败原因',
                    login_time      DATETIME NOT NULL COMMENT '登录时间',
                    INDEX idx_user_id (user_id),
                    INDEX idx_login_time (login_time),
                    INDEX idx_login_username (login_username)
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='登录日志表'
                """);

            // ==================== 第四步：确保关键字段存在 ====================

            SchemaUtil.ensureColumnExists(conn, "wp_user", "lock_until",
                    "DATETIME DEFAULT NULL COMMENT '锁定截止时间（NULL=未锁定）'");

            // CREATE TABLE IF NOT EXISTS leaves an existing wp_user untouched, so these calls are
            // the only way an older table gains lock_until, fail_count and tmdb_api_key. Keep each
            // type and default in step with the CREATE text so both paths give the same column.
            SchemaUtil.ensureColumnExists(conn, "wp_user", "fail_count",
                    "INT NOT NULL DEFAULT 0 COMMENT '连续登录失败次数（成功/解锁后重置为0）'");

            // TMDB API Key 字段（Jasypt加密存储）
            SchemaUtil.ensureColumnExists(conn, "wp_user", "tmdb_api_key",
                    "VARCHAR(500) DEFAULT NULL COMMENT 'TMDB API Key（Jasypt加密存储）'");

            // 6. TMDB 刮削缓存表（每部电影一条）
            SchemaUtil.createTableIfNotExists(conn, "wp_tmdb_cache", """
                CREATE TABLE IF NOT EXISTS wp_tmdb_cache (
                    id                   BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT '缓存ID',
                    movie_id             BIGINT NOT NULL COMMENT '电影ID（wp_drive_movie）',
                    user_id              BIGINT NOT NULL COMMENT '所属用户ID',
                    tmdb_id              BIGINT DEFAULT NULL COMMENT 'TMDB 电影ID',
                    title                VARCHAR(300) DEFAULT NULL COMMENT 'TMDB 标题',
                    original_title       VARCHAR(300) DEFAULT NULL COMMENT '原始标题',
                    overview             TEXT DEFAULT NULL COMMENT '简介',
                    release_date         VARCHAR(20) DEFAULT NULL COMMENT '上映日期',
                    poster_path          VARCHAR(300) DEFAULT NULL COMMENT 'TMDB 海报路径',
                    backdrop_path        VARCHAR(300) DEFAULT NULL COMMENT 'TMDB 背景图路径',
                    local_poster_url     TEXT DEFAULT NULL COMMENT 'MinIO 海报URL（加密存储）',
                    local_backdrop_url   TEXT DEFAULT NULL COMMENT 'MinIO 背景图URL（加密存储）',
                    tmdb_rating          INT DEFAULT NULL COMMENT 'TMDB 评分×10',
                    vote_count           INT DEFAULT NULL COMMENT '评分人数',
                    runtime              INT DEFAULT NULL COMMENT '片长（分钟）',
                    genres               VARCHAR(500) DEFAULT NULL COMMENT '类型（逗号分隔）',
                    directors            VARCHAR(200) DEFAULT NULL COMMENT '导演（逗号分隔）',
                    casts                VARCHAR(500) DEFAULT NULL COMMENT '主演（逗号分隔）',
                    original_language    VARCHAR(20) DEFAULT NULL COMMENT '原始语言',
                    production_countries VARCHAR(300) DEFAULT NULL COMMENT '出品国家（逗号分隔）',
                    cache_time           DATETIME DEFAULT NULL COMMENT '缓存时间（7天有效）',
                    status               VARCHAR(20) NOT NULL DEFAULT 'active' COMMENT '状态',
                    create_time          DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
                    update_time          DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
                    UNIQUE KEY uk_movie_id (movie_id),
                    INDEX idx_user_id (user_id)
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='TMDB 刮削缓存表'
                """);

            // 7. TMDB 定时刮削执行日志表
            SchemaUtil.createTableIfNotExists(conn, "wp_tmdb_scraper_log", """
                CREATE TABLE IF NOT EXISTS wp_tmdb_scraper_log (
                    id               BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT '日志ID',
                    trigger_type     VARCHAR(20) NOT NULL COMMENT '触发类型：auto/manual',
                    status           VARCHAR(20) NOT NULL COMMENT '状态：success/partial/skipped/failed',
                    total_processed  INT NOT NULL DEFAULT 0 COMMENT '处理数',
                    total_success    INT NOT NULL DEFAULT 0 COMMENT '成功数',
                    total_skipped    INT NOT NULL DEFAULT 0 COMMENT '跳过数',
                    total_failed     INT NOT NULL DEFAULT 0 COMMENT '失败数',
                    user_count       INT NOT NULL DEFAULT 0 COMMENT '涉及用户数',
                    detail_json      TEXT DEFAULT NULL COMMENT '用户级明细（JSON）',
                    error_message    VARCHAR(1000) DEFAULT NULL COMMENT '异常信息',
                    duration_ms      BIGINT NOT NULL DEFAULT 0 COMMENT '耗时（毫秒）',
                    start_time       DATETIME DEFAULT NULL COMMENT '开始时间',
                    end_time         DATETIME DEFAULT NULL COMMENT '结束时间',
                    create_time      DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
                    INDEX idx_start_time (start_time)
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='TMDB 刮削执行日志表'
                """);

            // 8. 每日推荐表（每个用户每天一行）
            SchemaUtil.createTableIfNotExists(conn, "wp_daily_recommend", """
                CREATE TABLE IF NOT EXISTS wp_daily_recommend (
                    id              BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT '记录ID',
                    user_id         BIGINT NOT NULL COMMENT '用户ID',
                    recommend_date  DATE NOT NULL COMMENT '推荐日期',
                    movie_ids       VARCHAR(200) NOT NULL COMMENT '推荐电影ID（逗号分隔）',
                    create_time     DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
                    UNIQUE KEY uk_user_date (user_id, recommend_date)
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='每日推荐表'
                """);

            // 为已有的表补齐缺失字段
            SchemaUtil.ensureColumnExists(conn, "wp_drive", "logo_url", "TEXT DEFAULT NULL COMMENT 'drive logo url'");
            // Logo 回收：normal → recycling → 删除（LogoRecycleScheduler）
            SchemaUtil.ensureColumnExists(conn, "wp_drive", "logo_status", "VARCHAR(20) DEFAULT NULL COMMENT 'Logo 状态：normal/recycling'");
            // Like logo_status, this column is in no CREATE statement, so a fresh wp_drive also
            // gets it only from this call.
            SchemaUtil.ensureColumnExists(conn, "wp_drive", "logo_last_access_time", "DATETIME DEFAULT NULL COMMENT 'Logo 最后访问时间'");
            // These columns are already in the CREATE TABLE above. The calls only matter for
            // tables that existed before those columns were in their definition.
            SchemaUtil.ensureColumnExists(conn, "wp_drive_movie", "scrape_status", "VARCHAR(20) DEFAULT 'pending' COMMENT '刮削状态：pending/scraping/success/failed'");
            // Only the column name is checked, so an existing scrape_error with a different type
            // or length is left as it is.
            SchemaUtil.ensureColumnExists(conn, "wp_drive_movie", "scrape_error", "VARCHAR(500) DEFAULT NULL COMMENT '刮削失败原因'");
            SchemaUtil.ensureColumnExists(conn, "wp_drive_movie", "backdrop_url", "TEXT DEFAULT NULL COMMENT '背景图URL（横版，加密存储）'");
            // OpenList 相关字段
            SchemaUtil.ensureColumnExists(conn, "wp_drive", "openlist_storage_id", "VARCHAR(50) DEFAULT NULL COMMENT 'OpenList 存储ID'");
            // The OpenList columns appear in no CREATE statement. On a fresh database this is the
            // only place they are added, so these calls must stay after table creation.
            SchemaUtil.ensureColumnExists(conn, "wp_drive", "openlist_mount_path", "VARCHAR(200) DEFAULT NULL COMMENT 'OpenList 挂载路径，如 /movies'");
            SchemaUtil.ensureColumnExists(conn, "wp_drive_movie", "openlist_file_path", "VARCHAR(500) DEFAULT NULL COMMENT 'OpenList 文件路径，如 /movies/阿凡达.mp4'");
            // A NOT NULL column needs a DEFAULT to be added to a table that already has rows.
            // MySQL fills existing rows with 'metadata'.
            SchemaUtil.ensureColumnExists(conn, "wp_drive_movie", "storage_type", "VARCHAR(20) NOT NULL DEFAULT 'metadata' COMMENT '存储类型：metadata（仅元数据）/ openlist（OpenList 管理）'");
            // casts and directors are also in the wp_drive_movie CREATE text with the same
            // definitions; these two calls change only tables created before those columns were
            // part of it.
            SchemaUtil.ensureColumnExists(conn, "wp_drive_movie", "casts", "VARCHAR(500) DEFAULT NULL COMMENT '主演（逗号分隔，TMDB刮削）'");
            SchemaUtil.ensureColumnExists(conn, "wp_drive_movie", "directors", "VARCHAR(200) DEFAULT NULL COMMENT '导演（逗号分隔，TMDB刮削）'");
            // logo_url and internal_url are already in the wp_icon CREATE text, so on a fresh
            // database these calls only report that the column exists.
            SchemaUtil.ensureColumnExists(conn, "wp_icon", "logo_url", "VARCHAR(500) DEFAULT NULL COMMENT 'Logo 图片 URL（MinIO 存储）'");
            SchemaUtil.ensureColumnExists(conn, "wp_icon", "internal_url", "VARCHAR(500) DEFAULT NULL COMMENT '内网链接 URL'");
            // Existing icons get 'external' through the default, matching the default for newly
            // created rows.
            SchemaUtil.ensureColumnExists(conn, "wp_icon", "link_type", "VARCHAR(20) NOT NULL DEFAULT 'external' COMMENT '链接类型：external（仅外网）/ internal（仅内网）/ both（内外网）'");

            // 移除废弃的 icon 列（如果存在）
            try (Statement checkStmt = conn.createStatement();
                    ResultSet checkRs = checkStmt.executeQuery(
                            "SHOW COLUMNS FROM wp_drive LIKE 'icon'")) {
                // LIKE with a pattern that has no wildcard matches only the column of that name. A
                // row here means the column exists.
                if (checkRs.next()) {
                    // Dropping a column permanently removes its data. This runs on every startup
                    // where the column is still present.
                    checkStmt.executeUpdate("ALTER TABLE wp_drive DROP COLUMN icon");
                    // Printed only when the column was found and dropped; a database without it
                    // prints nothing for this step.
                    System.out.println("  ✓ [wp_drive] 已移除废弃的 icon 列");
                }
            }

            // 移除 wp_drive_movie 中废弃的 overview 列（已合并到 description）
            try (Statement checkStmt = conn.createStatement();
                    ResultSet checkRs = checkStmt.executeQuery(
                            "SHOW COLUMNS FROM wp_drive_movie LIKE 'overview'")) {
                // Worked cases for the merge below: description "A" with overview "B" becomes "A",
                // a newline, then "B"; a null or empty description becomes "B"; rows with an empty
                // overview, or whose description already contains it, are left alone. A NULL
                // overview makes overview <> '' unknown, so that row is skipped too. The LOCATE
                // test keeps a rerun from appending the same text twice.
                if (checkRs.next()) {
                    // overview 的内容先并入 description（description 为空时取 overview，否则接在其后），再删除该列
                    checkStmt.executeUpdate("UPDATE wp_drive_movie SET description = IF(description IS NULL"
                            + " OR description = '', overview, CONCAT(description, '\n', overview))"
                            + " WHERE overview <> '' AND (description IS NULL OR LOCATE(overview, description) = 0)");
                    // Runs only after the UPDATE succeeds; if the UPDATE throws, the column and
                    // its data stay for the next startup.
                    checkStmt.executeUpdate("ALTER TABLE wp_drive_movie DROP COLUMN overview");
                    // Printed only after both the merge and the drop have succeeded.
                    System.out.println("  ✓ [wp_drive_movie] 已移除废弃的 overview 列（已合并到 description）");
                }
            }

            // 验证 wp_drive 表的 logo_url 字段是否存在
            try (Statement checkStmt = conn.createStatement();
                    ResultSet checkRs = checkStmt.executeQuery(
                            "SHOW COLUMNS FROM wp_drive LIKE 'logo_url'")) {
                // Re-checks logo_url after ensureColumnExists has run for it. A second, plain
                // ALTER is issued only if the column is still absent.
                if (checkRs.next()) {
                    // The normal path, since ensureColumnExists has already run for this column.
                    System.out.println("  ✓ [wp_drive] logo_url 字段已存在");
                } else {
                    // Goes to standard error before the fallback ALTER is tried.
                    System.err.println("  ⚠ [wp_drive] logo_url 字段添加失败，尝试直接执行 ALTER TABLE");
                    // If this ALTER fails, the SQLException propagates out of this method, and
                    // init reports it as a warning.
                    checkStmt.executeUpdate(
                            "ALTER TABLE wp_drive ADD COLUMN logo_url TEXT DEFAULT NULL");
                    // Reached only if the fallback ALTER did not throw.
                    System.out.println("  ✓ [wp_drive] logo_url 字段通过 ALTER TABLE 添加成功");
                }
            }

            // Printed unconditionally once every step above has completed without throwing,
            // whether or not any table was actually created. Only three of the five tables are
            // reported.
            System.out.println("  ✓ [wp_drive] 表创建完成");
            System.out.println("  ✓ [wp_drive_folder] 表创建完成");
            System.out.println("  ✓ [wp_drive_movie] 表创建完成");
            System.out.println("  ✓ [wp_user] 表结构检查通过");
            System.out.println("  ✓ [wp_user_token] 表创建完成");
            System.out.println("  ✓ [wp_login_log] 表创建完成");
        }
    }

}
