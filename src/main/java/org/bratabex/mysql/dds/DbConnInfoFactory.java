package org.bratabex.mysql.dds;

import org.springframework.lang.NonNull;

/**
 * Description:</br>
 * 动态数据源数据库连接信息获取
 */
public interface DbConnInfoFactory {

    /**
     * 根据数据库信息获取数据库连接信息
     *
     * @param userName 用户名
     * @param password 密码
     * @param jdbcUrl  jdbcUrl
     * @return 返回数据库连接信息
     */
    DbConnInfo getDbConnInfo(@NonNull String jdbcUrl, @NonNull String userName, @NonNull String password);

    /**
     * 根据唯一标识获取数据库连接信息
     *
     * @param dbName 数据库标识
     * @return 返回数据库连接信息
     */
    DbConnInfo getDbConnInfo(@NonNull String dbName);
}
