/*
 * Routes each getConnection to a per-database Tomcat JDBC pool. It reads the thread's DbConnInfo
 * from DbIdentifier and asks DDSHolder for the matching pool; on first use it builds one and
 * registers it under the info's indent code. The pool settings bound to this instance itself serve
 * only as a template copied into each new pool.
 */
package org.bratabex.mysql.dds;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description:</br>
 * 动态数据源，支持多个EMR/Query数据源DS，由DbIdentifier获取数据库标识，DDSHolder获取目标数据源，实现自连接和自断开
 */
public class DynamicDataSource extends DataSource {
    /**
     * logger
     */
    private static final Logger log = LoggerFactory.getLogger(DynamicDataSource.class);

    @Override
    public Connection getConnection() throws SQLException {
        DbConnInfo conn = DbIdentifier.getIdentifierInfo();
        if (conn == null) {
            log.error("not set database info yet!");
            // With no thread context there is no target database, so the call fails rather than
            // falling back to any default.
            throw new SQLException("not set database info yet!");
        }
        DataSource dds = DDSHolder.instance().getDDS(conn);
        if (dds == null) {
            // Building and registering a pool run one thread at a time on this instance.
            synchronized (this) {
                try {
                    log.info("初始化数据连接：U{}#{}", conn.getUserName(), conn.getJdbcUrl());
                    DataSource newDDS = this.initDDS(conn);
                    // 添加数据源时当前标识必须有效
                    DDSHolder.instance().addDDS(conn.getIndentCode(), newDDS);
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    log.error("init data source fail, indent code:{}", conn.getIndentCode());
                }
            }
        }
        // 从当前上下文中获取DBPool实例
        dds = DDSHolder.instance().getDDS(conn);
        try {
            // The pool is looked up again so that one just registered above is used; SQL errors
            // are logged and rethrown unchanged.
            return dds.getConnection();
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * 初始化指定的数据源
     *
     * @param connInfo connInfo
     */
    private DataSource initDDS(DbConnInfo connInfo) throws IllegalArgumentException, IllegalAccessException {
        DataSource dds = new DataSource();
        dds.setUrl(connInfo.getJdbcUrl());
        dds.setUsername(connInfo.getUserName());
        dds.setPassword(connInfo.getPassword());
        // Only url, user name and password vary per database; the driver, pool sizing and
        // validation settings are copied from this template.
        dds.setDriverClassName(this.getDriverClassName());
        dds.setMaxWait(this.getMaxWait());
        dds.setMaxActive(this.getMaxActive());
        dds.setMinIdle(this.getMinIdle());
        dds.setMaxIdle(this.getMaxIdle());
        dds.setInitialSize(this.getInitialSize());
        dds.setTestWhileIdle(true);
        dds.setTestOnBorrow(false);
        dds.setTestOnReturn(false);
        dds.setValidationQuery(this.getValidationQuery());
        dds.setTimeBetweenEvictionRunsMillis(this.getTimeBetweenEvictionRunsMillis());
        return dds;
    }
}
