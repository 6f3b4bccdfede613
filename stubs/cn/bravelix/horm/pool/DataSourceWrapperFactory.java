// Stand-in for the maker's data-access library: builds a HikariCP pool.
package cn.bravelix.horm.pool;

import cn.bravelix.horm.core.datasource.NamedDataSource;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Map;
import java.util.Properties;

public class DataSourceWrapperFactory {

    /**
     * dsMap holds name, url, driver, username and password; extConfig holds HikariCP settings by
     * their property names.
     */
    public static NamedDataSource buildDataSource(Map<String, Object> dsMap, Map<String, Object> extConfig) {
        Properties properties = new Properties();
        extConfig.forEach((key, value) -> properties.setProperty(key, String.valueOf(value)));
        HikariConfig config = new HikariConfig(properties);
        config.setPoolName((String) dsMap.get("name"));
        config.setJdbcUrl((String) dsMap.get("url"));
        config.setDriverClassName((String) dsMap.get("driver"));
        config.setUsername((String) dsMap.get("username"));
        config.setPassword((String) dsMap.get("password"));
        return new NamedDataSource(new HikariDataSource(config));
    }
}
