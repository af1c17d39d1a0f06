package com.prinemex.config;

import com.prinemex.common.util.DBUtil;
import com.prinemex.common.util.SchemaUtil;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.Resource;

import java.sql.Connection;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

/**
 * 数据库初始化器（用户服务版）
 * <p>
 * 应用启动时自动检查并修复数据库表结构：
 * <ol>
 *   <li>检测 wp_user 表是否存在，不存在则创建</li>
 *   <li>检测 wp_user_token 表是否存在，不存在则创建</li>
 *   <li>检测 wp_login_log 表是否存在，不存在则创建</li>
 *   <li>检测关键字段是否存在，缺失则自动添加</li>
 * </ol>
 * </p>
 * <p>
 * 设计原则：
 * <ul>
 *   <li>启动时自动检测，无需手动执行SQL</li>
 *   <li>幂等操作，可重复执行不会报错</li>
 *   <li>仅做结构检查，不做数据迁移</li>
 *   <li>发生异常不影响应用启动（仅记录警告日志）</li>
 * </ul>
 * </p>
 */
@Component  // 标记为Spring组件，自动被扫描注册为Bean
public class DatabaseInitializer {

    // Spring会自动将DBUtil的Bean注入到这里
    @Resource  // 按名称注入（JSR-250规范）
    private DBUtil dbUtil;

    /**
     * 初始化入口方法
     * <p>
     * 使用 @PostConstruct 注解，在Bean的所有依赖注入完成后自动执行。
     * </p>
     */
    @PostConstruct
    public void init() {

        System.out.println("========================================");
        System.out.println("  [DatabaseInitializer] 用户服务数据库初始化...");
        System.out.println("========================================");

        // The duration covers getting the connection as well as every DDL step, so a slow
        // connection shows up here.
        long startTime = System.currentTimeMillis();
        boolean initSuccess = true;

        // Any exception is caught here so bean creation and application startup go on. The only
        // trace is the stderr warning and stack trace.
        try {
            // 检查并修复表结构
            checkAndFixDatabaseSchema();

            // This line is also reached after the early return for an unusable connection, so it
            // does not mean the schema was checked.
            System.out.println("✓ 数据库初始化检查完成！");

        } catch (Exception e) {

            System.err.println("⚠ 数据库初始化警告：" + e.getMessage());
            e.printStackTrace();

            // initSuccess only selects which summary line is printed. Nothing else reads it, and
            // the application starts either way.
            initSuccess = false;
        }

        long duration = System.currentTimeMillis() - startTime;

        System.out.println("========================================");
        System.out.println(initSuccess
                ? "  ✓ 数据库初始化成功！耗时：" + duration + "ms"
                : "  ⚠ 数据库初始化存在警告，耗时：" + duration + "ms");
        System.out.println("========================================");
    }

    /**
     * 检查并修复数据库表结构
     * <p>
     * 使用 SchemaUtil 工具类进行：
     * <ol>
     *   <li>检测 wp_user 表是否存在，不存在则创建</li>
     *   <li>检测 wp_user_token 表是否存在，不存在则创建</li>
     *   <li>检测 wp_login_log 表是否存在，不存在则创建</li>
     *   <li>检测 lock_until / fail_count / tmdb_api_key 字段是否存在，缺失则自动添加</li>
     * </ol>
     * 所有操作均为幂等操作，可安全重复执行。
     * </p>
     *
     * @throws SQLException 数据库连接或建表操作异常
     */
    private void checkAndFixDatabaseSchema() throws SQLException {
        // All steps share this one connection, and try-with-resources closes it even when a later
        // step throws. The SQLException from getConnection or any DDL reaches init's catch block.
        try (Connection conn = dbUtil.getConnection()) {

            // 验证连接可用性
            if (conn == null || conn.isClosed()) {
                System.err.println("✗ 无法获取数据库连接，跳过表结构检查");
                // This early return raises no exception, so init still prints the success summary
                // even though no table was checked.
                return;
            }

            // ==================== 第一步：确保wp_user表存在 ====================

            SchemaUtil.createTableIfNotExists(conn, "wp_user", """
                CREATE TABLE IF NOT EXISTS wp_user (
                    id              BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT '用户ID',
                    username        VARCHAR(50) NOT NULL COMMENT '用户名',
                    password        VARCHAR(100) NOT NULL COMMENT '密码（MD5加密）',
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

            // ==================== 输出检查结果 ====================

            System.out.println("  ✓ [wp_user] 表结构检查通过");
            // These lines print the same text whether a table was just created or already existed.
            // They are reached only when every earlier step returned without throwing.
            System.out.println("  ✓ [wp_user_token] 表创建完成");
            System.out.println("  ✓ [wp_login_log] 表创建完成");
        }
    }
}
