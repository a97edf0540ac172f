/*
 * Base for tests that run against the sample schema. It loads the schema once per subclass, drops
 * it after that subclass finishes, and unbinds the database after each test.
 */
package org.bratabex.mysql.example;

import javax.sql.DataSource;

import org.bratabex.mysql.dds.DbIdentifier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * Tests through the example app, on the sample database that emr-sample.sql creates; dropped after.
 */
@SpringBootTest(classes = ExampleApplication.class)
public abstract class SampleDatabaseTest {

    protected static final String SAMPLE = "bratabex_sample";

    @BeforeAll
    static void loadSample(@Autowired @Qualifier("dataSource") DataSource dataSource) {
        // The script runs through the plain spring.datasource pool, since no database is bound
        // yet.
        new ResourceDatabasePopulator(new ClassPathResource("emr-sample.sql")).execute(dataSource);
    }

    @AfterAll
    static void dropSample(@Autowired @Qualifier("dataSource") DataSource dataSource) {
        // The drop has no "if exists", so it fails if the script did not create the database.
        new JdbcTemplate(dataSource).execute("drop database " + SAMPLE);
    }

    @AfterEach
    void unbind() {
        // Clearing the binding after each test keeps the next test from inheriting a database.
        DbIdentifier.clear();
    }
}
