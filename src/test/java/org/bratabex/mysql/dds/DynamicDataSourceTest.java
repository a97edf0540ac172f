/*
 * Checks that emrDataSource routes each connection to the database bound through DbIdentifier. It
 * also checks that DDSHolder reuses a pool while it is in use and rebuilds it after two idle
 * clears. Two throwaway databases exist only for the duration of the class.
 */
package org.bratabex.mysql.dds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.tomcat.jdbc.pool.ConnectionPool;
import org.bratabex.mysql.example.ExampleApplication;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(classes = ExampleApplication.class)
class DynamicDataSourceTest {

    private static final String FIRST = "bratabex_dds_a";
    private static final String SECOND = "bratabex_dds_b";

    @Autowired
    @Qualifier("emrDataSource")
    private DataSource emrDataSource;

    @Autowired
    private DbConnInfoFactory dbConnInfoFactory;

    @BeforeAll
    static void createDatabases(@Autowired @Qualifier("dataSource") DataSource dataSource) {
        new JdbcTemplate(dataSource).execute("create database if not exists " + FIRST);
        new JdbcTemplate(dataSource).execute("create database if not exists " + SECOND);
    }

    @AfterAll
    static void dropDatabases(@Autowired @Qualifier("dataSource") DataSource dataSource) {
        new JdbcTemplate(dataSource).execute("drop database if exists " + FIRST);
        new JdbcTemplate(dataSource).execute("drop database if exists " + SECOND);
    }

    @AfterEach
    void unbind() {
        DbIdentifier.clear();
    }

    /**
     * The factory builds the connection info for the named database, and DbIdentifier makes it the
     * target of emrDataSource.
     */
    private DbConnInfo bind(String database) {
        DbConnInfo conn = dbConnInfoFactory.getDbConnInfo(database);
        DbIdentifier.setIdentifierInfo(conn);
        return conn;
    }

    private String currentDatabase() throws Exception {
        try (Connection c = emrDataSource.getConnection(); ResultSet rs = c.createStatement().executeQuery("select database()")) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void eachThreadGetsTheDatabaseItIsBoundTo() throws Exception {
        // With nothing bound, asking the routed source for a connection fails with SQLException.
        assertThrows(SQLException.class, emrDataSource::getConnection);

        DbConnInfo first = bind(FIRST);
        assertEquals(FIRST, currentDatabase());
        // The connection opened just above left a pool under first's code, and this lookup also
        // marks that code as used.
        org.apache.tomcat.jdbc.pool.DataSource firstPool = DDSHolder.instance().getDDS(first);
        // The ConnectionPool is kept aside so its closed state can still be checked once the
        // holder has dropped the DataSource.
        ConnectionPool firstConnections = firstPool.getPool();
        bind(SECOND);
        assertEquals(SECOND, currentDatabase());

        bind(FIRST);
        assertEquals(FIRST, currentDatabase());
        // Binding the same database again reuses the pool already held rather than building a
        // second one.
        assertSame(firstPool, DDSHolder.instance().getDDS(first));

        // used in one period, idle for the whole next one: the pool is closed and dropped
        DDSHolder.instance().clearIdleDDS();
        // The first clear only consumes the marks left above. This second one finds no mark for
        // first's code, so it closes and removes that pool.
        DDSHolder.instance().clearIdleDDS();
        // The lookup misses, so it adds no mark.
        assertNull(DDSHolder.instance().getDDS(first));
        assertTrue(firstConnections.isClosed());
        // Routing after the removal builds a fresh pool, so the next assertion sees a different
        // object.
        assertEquals(FIRST, currentDatabase());
        assertNotSame(firstPool, DDSHolder.instance().getDDS(first));
    }
}
