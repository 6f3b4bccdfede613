// Stand-in for the maker's data-access library: a data source, named by its pool.
package cn.bravelix.horm.core.datasource;

import javax.sql.DataSource;

public class NamedDataSource {

    private final DataSource dataSource;

    public NamedDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DataSource getDataSource() {
        return dataSource;
    }
}
