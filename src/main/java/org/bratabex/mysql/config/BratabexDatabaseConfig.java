/*
 * Builds the emr persistence chain: a DynamicDataSource bound to the bratabex.datasource
 * properties, a MyBatis SqlSessionFactory and SqlSessionTemplate on top of it, and a transaction
 * manager over the same data source. Mapper interfaces in the load.mapper package are wired to
 * that template. Every query they run therefore takes its connection through DynamicDataSource,
 * and so from the database set for the current thread.
 */
package org.bratabex.mysql.config;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.bratabex.mysql.dds.DynamicDataSource;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.annotation.MapperScan;
import org.mybatis.spring.boot.autoconfigure.MybatisProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

@Configuration
@AutoConfigureAfter(DataSourceAutoConfiguration.class)
@MapperScan(basePackages = "org.bratabex.mysql.load.mapper", sqlSessionTemplateRef = "emrSqlSessionTemplate")
@ComponentScan(basePackages = "org.bratabex.mysql.load")
public class BratabexDatabaseConfig {

    private static final Logger log = LoggerFactory.getLogger(BratabexDatabaseConfig.class);

    /**
     * 配置EMR数据源DS为DynamicDataSource
     */
    @Bean(name = "emrDataSource")
    @ConfigurationProperties(prefix = "bratabex.datasource")
    public DataSource dataSource() {
        log.info("configure bratabex datasource[DynamicDataSource]...");
        // The builder only picks the type; the bratabex.datasource properties are then bound onto
        // the instance, and those pool settings become the template that DynamicDataSource copies
        // into each per-database pool.
        return DataSourceBuilder.create().type(DynamicDataSource.class).build();
    }

    @Bean("emrSqlSessionFactory")
    public SqlSessionFactory sqlSessionFactory(@Qualifier("emrDataSource") final DataSource dataSource)
            throws Exception {
        SqlSessionFactoryBean factory = new SqlSessionFactoryBean();
        factory.setDataSource(dataSource);
        // 配置驼峰
        org.apache.ibatis.session.Configuration conf = new org.apache.ibatis.session.Configuration();
        // With this set, a column that is null still appears as a key with a null value in Map
        // results instead of being left out.
        conf.setCallSettersOnNulls(true);
        conf.setMapUnderscoreToCamelCase(true);
        factory.setConfiguration(conf);
        // 配置 mapper location
        MybatisProperties properties = new MybatisProperties();
        // This MybatisProperties is newly constructed rather than the Spring-bound one, so mapper
        // locations from application properties are not applied here.
        factory.setMapperLocations(properties.resolveMapperLocations());

        return factory.getObject();
    }

    @Bean("emrSqlSessionTemplate")
    public SqlSessionTemplate sqlSessionTemplate(@Qualifier("emrSqlSessionFactory") final SqlSessionFactory factory)
            throws Exception {
        return new SqlSessionTemplate(factory);
    }

    @Bean(name = "emrTransactionManager")
    public DataSourceTransactionManager transactionManager(@Qualifier("emrDataSource") final DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

}
