/*
 * Thin wrapper exposing the Spring-managed DataSource as plain JDBC connections for code working
 * outside JdbcTemplate. Any SQLException raised while obtaining a connection passes straight to
 * the caller.
 */
package com.prinemex.common.util;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.stereotype.Component;

/**
 * 从配置的数据源取连接（调用方负责关闭）
 */
@Component
public class DBUtil {

    private final DataSource dataSource;

    public DBUtil(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }
}
