/*
 * Boots the library as a client would, supplying the connection-info factory, load configs and
 * hospital ids from properties. main runs loads from the command line and prints each result.
 */
package org.bratabex.mysql.example;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bratabex.mysql.dds.DbConnInfo;
import org.bratabex.mysql.dds.DbConnInfoFactory;
import org.bratabex.mysql.dds.DbIdentifier;
import org.bratabex.mysql.load.DataLoader;
import org.bratabex.mysql.load.HospitalIdProvider;
import org.bratabex.mysql.load.LoadConfig;
import org.bratabex.mysql.load.LoadConfigFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

import lombok.Getter;
import lombok.Setter;

/**
 * A caller of the library: it hands in the three beans DefaultDataLoader takes, and sets spring.datasource.* and
 * bratabex.datasource.* (application.properties).
 * Arguments: a source type, a database name and one or more main ids; prints the record loaded for each id.
 */
@SpringBootApplication
@EnableConfigurationProperties(ExampleApplication.Settings.class)
public class ExampleApplication {

    public static void main(String[] args) {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            List<String> params = context.getBean(ApplicationArguments.class).getNonOptionArgs();
            DataLoader loader = context.getBean(DataLoader.class);
            // Index 0 is the source type and index 1 the database. The remaining arguments are
            // main ids, so two arguments run no loads and fewer than two make subList throw.
            for (String mainId : params.subList(2, params.size())) {
                System.out.println(loader.loadByMainId(params.get(0), params.get(1), mainId));
            }
            // This clears any database identifier the loads left bound before the context closes.
            DbIdentifier.clear();
        }
    }

    /**
     * The databases are those on the server of bratabex.datasource.url, with its user and password.
     */
    @Bean
    public DbConnInfoFactory dbConnInfoFactory(@Value("${bratabex.datasource.url}") String serverUrl,
                                               @Value("${bratabex.datasource.username}") String serverUser,
                                               @Value("${bratabex.datasource.password}") String serverPassword) {
        return new DbConnInfoFactory() {
            @Override
            public DbConnInfo getDbConnInfo(String jdbcUrl, String userName, String password) {
                DbConnInfo conn = new DbConnInfo();
                // The key is user@url, so the same user on the same URL shares one pool in
                // DDSHolder.
                conn.setIndentCode(userName + "@" + jdbcUrl);
                conn.setJdbcUrl(jdbcUrl);
                conn.setUserName(userName);
                conn.setPassword(password);
                // For a URL ending in "/emr?useSSL=false", the text after the last "/" is
                // "emr?useSSL=false", and cutting at "?" leaves "emr"; with no "?", the whole tail
                // is kept.
                conn.setDatabase(StringUtils.substringBefore(StringUtils.substringAfterLast(jdbcUrl, "/"), "?"));
                return conn;
            }

            @Override
            public DbConnInfo getDbConnInfo(String dbName) {
                // The database name is appended directly to the server URL, so that URL must end
                // with "/" for the name to become the last path segment.
                return getDbConnInfo(serverUrl + dbName, serverUser, serverPassword);
            }
        };
    }

    @Bean
    public LoadConfigFactory loadConfigFactory(Settings settings) {
        // The factory is a method reference to Map.get on the bound map. Each call looks up the
        // source type at that moment, and an unknown type yields null.
        return settings.getLoads()::get;
    }

    @Bean
    public HospitalIdProvider hospitalIdProvider(Settings settings) {
        // The lookup works the same way: a hospital code maps to its configured id, or to null
        // when it is absent.
        return settings.getHospitals()::get;
    }

    /**
     * example.loads: the LoadConfig of each source type; example.hospitals: hospital ids by code.
     */
    @Getter
    @Setter
    @ConfigurationProperties(prefix = "example")
    public static class Settings {
        /**
         * The empty defaults keep both getters from returning null when no example.* keys are set.
         */
        private Map<String, LoadConfig> loads = new HashMap<>();
        private Map<String, Integer> hospitals = new HashMap<>();
    }
}
