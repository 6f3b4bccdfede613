// Stand-in for the maker's data-access library: gives a SqlClient over a data source.
package cn.bravelix.horm.starter;

import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.core.datasource.NamedDataSource;

public class DefaultSqlClientInitializor {

    public SqlClient initSqlClient(NamedDataSource namedDataSource) {
        return new SqlClient(namedDataSource);
    }
}
