/*
 * Shared static helpers for the JDBC repositories in this package. CAMEL turns any result row into
 * an insertion-ordered map with camelCase keys, and page wraps a slice of such rows with paging
 * totals. offset turns a 1-based page number into a SQL offset, and insert runs an INSERT and
 * reads back the generated key. Repositories use offset for the LIMIT/OFFSET query and page for
 * the response.
 */
package com.prinemex.common.dal.repository;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * 仓库共用：行转驼峰键 Map，分页结果 Map
 */
final class RowMaps {

    /** 列名转驼峰（logo_url → logoUrl），DATETIME 转 LocalDateTime */
    static final RowMapper<Map<String, Object>> CAMEL = (rs, rowNum) -> {
        ResultSetMetaData meta = rs.getMetaData();
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            Object value = rs.getObject(i);
            // Keys come from the column label, so SQL aliases such as total_cached become
            // totalCached. Timestamp values become LocalDateTime, and every other type passes
            // through unchanged.
            row.put(camel(meta.getColumnLabel(i)), value instanceof Timestamp t ? t.toLocalDateTime() : value);
        }
        return row;
    };

    private RowMaps() {
    }

    /**
     * Each underscore is dropped and upper-cases the next character, so logo_url becomes logoUrl.
     * Leading, trailing or doubled underscores simply vanish, and other characters keep their
     * case.
     */
    static String camel(String column) {
        StringBuilder sb = new StringBuilder();
        boolean upper = false;
        for (char c : column.toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    static Map<String, Object> page(List<Map<String, Object>> list, long total, int pageNo, int pageSize) {
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("list", list);
        page.put("total", total);
        // Ceiling division: a total of 21 with pageSize 10 gives (21 + 9) / 10 = 3 pages, and a
        // total of 0 gives 0.
        page.put("pages", (total + pageSize - 1) / pageSize);
        page.put("pageNo", pageNo);
        page.put("pageSize", pageSize);
        return page;
    }

    /** 执行 INSERT 并返回自增ID */
    static Long insert(JdbcTemplate jdbc, String sql, Object... args) {
        KeyHolder keys = new GeneratedKeyHolder();
        jdbc.update(con -> {
            PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return ps;
        }, keys);
        // Null when the driver reports no generated key. Spring's getKey expects exactly one key
        // column.
        Number key = keys.getKey();
        return key != null ? key.longValue() : null;
    }

    static int offset(int pageNo, int pageSize) {
        // Page numbers below 1 are treated as page 1: pageNo 3 with pageSize 20 gives offset 40,
        // and pageNo 0 gives 0.
        return Math.max(0, pageNo - 1) * pageSize;
    }
}
