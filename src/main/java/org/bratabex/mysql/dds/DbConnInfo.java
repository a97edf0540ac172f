/*
 * Carries what is needed to open one database's pool and to name its tables; Lombok generates its
 * accessors.
 */
package org.bratabex.mysql.dds;

import lombok.Getter;
import lombok.Setter;

/**
 * Description:</br>
 * 数据库连接信息，indentCode为其连接池在DDSHolder中的标识，database为表名前的库名
 */
@Getter
@Setter
public class DbConnInfo {

    private String indentCode;
    private String jdbcUrl;
    private String userName;
    private String password;
    private String database;

}
