// Stand-in for the maker's data-access library: closes a data source it knows, found with ServiceLoader.
package cn.bravelix.horm.core.datasource;

import javax.sql.DataSource;

public interface DataSourceShutter {

    /**
     * True when this shutter closed the data source.
     */
    boolean close(DataSource dataSource);

}
