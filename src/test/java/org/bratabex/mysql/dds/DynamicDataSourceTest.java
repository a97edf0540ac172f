package org.bratabex.mysql.dds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.apache.tomcat.jdbc.pool.ConnectionPool;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.support.PropertiesLoaderUtils;

class DynamicDataSourceTest {

    private static final String[] DATABASES = {"bratabex_dds_a", "bratabex_dds_b"};

    private static Properties settings;

    @BeforeAll
    static void createDatabases() throws Exception {
        settings = PropertiesLoaderUtils.loadAllProperties("application.properties");
        execute("create database if not exists ");
    }

    @AfterAll
    static void dropDatabases() throws Exception {
        execute("drop database if exists ");
    }

    @AfterEach
    void unbind() {
        DbIdentifier.clear();
    }

    private static void execute(String prefix) throws Exception {
        try (Connection c = DriverManager.getConnection(setting("url"), setting("username"), setting("password"));
             Statement st = c.createStatement()) {
            for (String db : DATABASES) {
                st.execute(prefix + db);
            }
        }
    }

    private static String setting(String name) {
        return settings.getProperty("bratabex.datasource." + name);
    }

    private static DbConnInfo bind(String database) {
        DbConnInfo conn = new DbConnInfo();
        conn.setJdbcUrl(setting("url") + database);
        conn.setUserName(setting("username"));
        conn.setPassword(setting("password"));
        conn.setDatabase(database);
        conn.setIndentCode(conn.getUserName() + "@" + conn.getJdbcUrl());
        DbIdentifier.setIdentifierInfo(conn);
        return conn;
    }

    private static String currentDatabase(DynamicDataSource dds) throws Exception {
        try (Connection c = dds.getConnection(); ResultSet rs = c.createStatement().executeQuery("select database()")) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void eachThreadGetsTheDatabaseItIsBoundTo() throws Exception {
        DynamicDataSource dds = new DynamicDataSource();
        dds.setDriverClassName(setting("driver-class-name"));
        dds.setValidationQuery(setting("validation-query"));
        dds.setInitialSize(1);
        assertNull(dds.getConnection());

        DbConnInfo first = bind(DATABASES[0]);
        assertEquals(DATABASES[0], currentDatabase(dds));
        DataSource firstPool = DDSHolder.instance().getDDS(first);
        ConnectionPool firstConnections = firstPool.getPool();
        bind(DATABASES[1]);
        assertEquals(DATABASES[1], currentDatabase(dds));

        bind(DATABASES[0]);
        assertEquals(DATABASES[0], currentDatabase(dds));
        assertSame(firstPool, DDSHolder.instance().getDDS(first));

        // one period used, a whole period idle: the pool is closed and dropped
        DDSHolder.instance().clearIdleDDS();
        DDSHolder.instance().clearIdleDDS();
        assertNull(DDSHolder.instance().getDDS(first));
        assertTrue(firstConnections.isClosed());
        assertEquals(DATABASES[0], currentDatabase(dds));
        assertNotSame(firstPool, DDSHolder.instance().getDDS(first));
    }
}
