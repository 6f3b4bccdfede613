/*
 * Closes a data source only when it is a Hikari pool, returning true on success; other data source
 * types are left untouched.
 */
package cn.bravelix.excel.imp;

import cn.bravelix.horm.core.datasource.DataSourceShutter;

import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

public class HikariDataSourceShutter implements DataSourceShutter {

	public boolean close(DataSource dataSource) {
		if(dataSource instanceof HikariDataSource){
			try {
				((HikariDataSource) dataSource).close();
				return true;
			} catch (Exception e) {}
		}
		// Reached for non-Hikari sources and when close threw an exception.
		return false;
	}

}
