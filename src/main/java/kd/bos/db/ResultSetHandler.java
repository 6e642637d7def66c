/*
 * Reads a query's result set inside DBMetaManager.executeDB, before the result set and its
 * connection are closed.
 */
package kd.bos.db;

import java.sql.ResultSet;
import java.sql.SQLException;

@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws SQLException;
}
