// Stand-in for the maker's data-access library: runs SQL over JDBC on the pool it is given.
package cn.bravelix.horm.core;

import cn.bravelix.horm.core.common.Record;
import cn.bravelix.horm.core.datasource.DataSourceShutter;
import cn.bravelix.horm.core.datasource.NamedDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class SqlClient {

    private final NamedDataSource namedDataSource;

    public SqlClient(NamedDataSource namedDataSource) {
        this.namedDataSource = namedDataSource;
    }

    /**
     * Each row is an array of its values in select order.
     */
    public List<Object[]> query(String sql, Object[] params) throws SQLException {
        try (Connection conn = namedDataSource.getDataSource().getConnection();
                PreparedStatement ps = prepare(conn, sql, params);
                ResultSet rs = ps.executeQuery()) {
            int columnCount = rs.getMetaData().getColumnCount();
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[columnCount];
                for (int i = 0; i < columnCount; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows;
        }
    }

    /**
     * The first row, or null when there is none.
     */
    public Record queryRecord(String sql, Object[] params) {
        List<Record> records = queryRecords(sql, params);
        return records.isEmpty() ? null : records.get(0);
    }

    public List<Record> queryRecords(String sql, Object[] params) {
        List<Record> records = new ArrayList<>();
        try {
            for (Object[] row : query(sql, params)) {
                records.add(new Record(row));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return records;
    }

    public int update(String sql, Object[] params) throws SQLException {
        try (Connection conn = namedDataSource.getDataSource().getConnection();
                PreparedStatement ps = prepare(conn, sql, params)) {
            return ps.executeUpdate();
        }
    }

    public boolean execute(String sql, Object[] params) throws SQLException {
        try (Connection conn = namedDataSource.getDataSource().getConnection();
                PreparedStatement ps = prepare(conn, sql, params)) {
            return ps.execute();
        }
    }

    public int[] insertBatch(String sql, List<Object[]> batchParams) throws SQLException {
        try (Connection conn = namedDataSource.getDataSource().getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            for (Object[] params : batchParams) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        }
    }

    /**
     * Closes the pool through the first registered DataSourceShutter that accepts it.
     */
    public void close() {
        for (DataSourceShutter shutter : ServiceLoader.load(DataSourceShutter.class)) {
            if (shutter.close(namedDataSource.getDataSource())) {
                return;
            }
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }
}
