/*
 * Picks a database-specific metadata manager by DBType and supplies shared JDBC helpers. Each
 * helper loads the driver class for the type and opens a new DriverManager connection per call
 * from the CommandContext URL, user and password. Subclasses also inherit table-name exclusion and
 * lenient integer parsing.
 */
package kd.bos.datamodel.manager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBType;
import kd.bos.db.ResultSetHandler;
import kd.bos.xdb.ParameterSetter;

import org.apache.commons.lang.NotImplementedException;

public abstract class DBMetaManager implements IDBMetaManager {

	/**
	 * A % at the start means a suffix match and a % at the end means a prefix match; for example
	 * T_TEST_ORDER is skipped by its prefix and T_ORDER_R2 by its suffix.
	 */
	protected String[] excludeTableTags = new String[] {"%_R2","%_R3","TEMP_%","T_TEST_%"};

	@Override
	public void setIgnoreUnicode(boolean ignoreUnicode) {

	}

	/**
	 * Types not listed in this switch throw NotImplementedException.
	 */
	public static IDBMetaManager getDBMetaManager(DBType dbType) {
		switch (dbType) {
			case Oracle:
				return new OracleMetaManager();
			case PostgreSQL:
				return new PgMetaManager();
			case SQLServer:
				return new SqlServerMetaManager();
			case MySQL:
				return new MySqlMetaManager();
			case DM:
				return new DMMetaManager();
			case OceanBase_Oracle:
				return new OceanBaseMetaManager();
			case YasDB:
				return new YasDBMetaManager();
			default:
				throw new NotImplementedException();
		}
	}

	/**
	 * Returns the JDBC execute flag, true when the first result is a result set; the statement and
	 * then the connection are closed even on failure.
	 */
	public static boolean executeDB(CommandContext ctx, String sql) throws Exception {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection(ctx);
			ps = conn.prepareStatement(sql);
			return ps.execute();
		} finally {
			if (ps != null) {
				ps.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
	}

	/**
	 * Parameters are bound 1-based in array order; the handler must read everything it needs
	 * before returning, since the result set and connection are closed afterwards.
	 */
	public static <T> T executeDB(CommandContext ctx, String sql, Object[] params, ResultSetHandler<T> handler) throws Exception {
		ResultSet rs = null;
		try {
			try (Connection conn = getConnection(ctx);
				 PreparedStatement ps = conn.prepareStatement(sql);) {
				if (params != null) {
					int i = 1;
					for (Object param : params) {
						ps.setObject(i, param);
						i++;
					}
				}
				rs = ps.executeQuery();
				return handler.handle(rs);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
	}
	
	/**
	 * Adds one batch row per parameter array with auto-commit off, then commits once. A
	 * SQLRecoverableException leads to a one-second wait and a full retry on a new connection, up
	 * to ten attempts in all, after which the exception is rethrown. Other exceptions propagate at
	 * once.
	 */
	public static int[] executeBatch(CommandContext ctx, String sql, List<Object[]> params) throws Exception {
		int maxRetries = 10;  // 最大重试次数
		int retry = 0;  // 当前重试次数

		while (retry < maxRetries) {
			try {
				try (
						Connection conn = getConnection(ctx);
						PreparedStatement stmt = conn.prepareStatement(sql)
				) {
					conn.setAutoCommit(false);
					if (params != null) {
						for (Object[] param : params) {
							for (int i = 0; i < param.length; i++) {
								ParameterSetter.set(stmt, param[i], i + 1);
							}
							stmt.addBatch();
						}
					}
					int[] result = stmt.executeBatch();
					conn.commit();
					// 如果成功，退出重试循环
					return result;
				}
			} catch (SQLRecoverableException ex) {
				if(retry>9){
					Thread.sleep(1000);
				}
				// 如果未达到最大重试次数，则等待一秒后重试
				if (retry < maxRetries - 1) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						// Restores the interrupt flag before wrapping, so callers can still see
						// the interruption.
						Thread.currentThread().interrupt();
						throw new RuntimeException(ie);
					}
					retry++;
				} else {
					throw ex;  // 如果达到最大重试次数，抛出异常
				}
			}
		}
		return new int[] { 0 };
	}

	/**
	 * An unknown type fails in getDriver, and a driver that cannot be found on the classpath fails
	 * with ClassNotFoundException before any connection is tried.
	 */
	static Connection getConnection(CommandContext ctx) throws ClassNotFoundException, SQLException {
		DBType dbtype = ctx.getDbType();
		Class.forName(getDriver(dbtype));
		return DriverManager.getConnection(ctx.getUrl(), ctx.getUser(), ctx.getPwd());
	}

	private static String getDriver(DBType sqlDBType) {
		switch (sqlDBType) {
			case Oracle:
				return "oracle.jdbc.driver.OracleDriver";
			case PostgreSQL:
				return "org.postgresql.Driver";
			case SQLServer:
				return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
			case MySQL:
				return "com.mysql.cj.jdbc.Driver";
			case DM:
				return "dm.jdbc.driver.DmDriver";
			case OceanBase_Oracle:
				return "com.oceanbase.jdbc.Driver";
			case YasDB:
				return "com.yashandb.jdbc.Driver";
			case Vastbase:
				return "cn.com.vastbase.Driver";
			default:
				throw new RuntimeException("dbtype error。");
		}
	}

	/**
	 * %_R2 splits into an empty head and _R2, so names ending in _R2 match; TEMP_% splits into
	 * TEMP_ alone because trailing empty strings are dropped, so names starting with TEMP_ match.
	 */
	protected boolean isIgnoreTable(String tabName) {
		for (String s : excludeTableTags) {
			String[] splits = s.split("%");
			if (StringUtils.isBlank(splits[0])) {
				if (tabName.endsWith(splits[1])) {
					return true;
				}
			} else if (splits.length == 1) {
				if (tabName.startsWith(splits[0])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Null, empty, non-numeric or out-of-int-range text gives 0; for example "12" gives 12.
	 */
	protected int parseIntNullAsZero(String s) {
		if (s == null) {
			return 0;
		}
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

}
