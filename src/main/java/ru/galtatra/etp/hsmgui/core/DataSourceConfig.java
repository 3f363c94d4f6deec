/*
 * Registers the application's DataSource bean as an EncryptedDataSource built by Spring Boot's
 * DataSourceBuilder, with properties bound from the app.datasource prefix.
 */
package ru.galtatra.etp.hsmgui.core;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DataSourceConfig {

    @ConfigurationProperties("app.datasource")
    @Bean
    public EncryptedDataSource dataSource() {
        return DataSourceBuilder
                .create()
                .type(EncryptedDataSource.class)
                .build();
    }

}
