/*
 * Schema helpers over a caller-supplied JDBC connection to MySQL. Each public method asks
 * information_schema, limited to the current database, whether a table or column exists, and runs
 * DDL only when it does not. Progress goes to standard output, and only the statements opened here
 * are closed; the connection stays open.
 */
package com.prinemex.common.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 表结构工具：先检查再变更，可重复执行
 */
public final class SchemaUtil {

    /**
     * Private constructor; the class holds only static methods.
     */
    private SchemaUtil() {
    }

    /** 表不存在时执行建表语句 */
    public static void createTableIfNotExists(Connection conn, String table, String ddl) throws SQLException {
        // The table is checked first, so an existing table is reported and its DDL never runs.
        if (tableExists(conn, table)) {
            System.out.println("  - [" + table + "] 表已存在");
            return;
        }
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(ddl);
        }
        System.out.println("  ✓ [" + table + "] 表已创建");
    }

    /** 字段不存在时 ALTER TABLE ADD COLUMN */
    public static void ensureColumnExists(Connection conn, String table, String column, String definition)
            throws SQLException {
        // DATABASE() limits the lookup to the connection's current schema, so a table of the same
        // name in another schema does not count.
        if (count(conn, "SELECT COUNT(*) FROM information_schema.COLUMNS"
                + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? AND COLUMN_NAME = ?", table, column) > 0) {
            System.out.println("  - [" + table + "." + column + "] 字段已存在");
            return;
        }
        try (Statement stmt = conn.createStatement()) {
            // Table, column and definition are spliced into the statement as text, not bound as
            // parameters, so each must already be a valid SQL fragment.
            stmt.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        }
        System.out.println("  ✓ [" + table + "." + column + "] 字段已添加");
    }

    /**
     * Passing null as the column leaves the second parameter unbound, which matches this query's
     * single placeholder.
     */
    private static boolean tableExists(Connection conn, String table) throws SQLException {
        return count(conn, "SELECT COUNT(*) FROM information_schema.TABLES"
                + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?", table, null) > 0;
    }

    /**
     * The number of placeholders in sql must match the arguments: one when column is null, two
     * otherwise. A result with no row counts as 0.
     */
    private static int count(Connection conn, String sql, String table, String column) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, table);
            if (column != null) {
                ps.setString(2, column);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }
}
