/*
 * Reads the DM database's dictionary views for the current user's schema and builds Table models
 * that carry columns, a primary key and indexes. queryAllTables drives the flow in four steps. It
 * groups one ordered column query by upper-cased table name, loads the primary keys, loads the
 * indexes using the key map so that key-backed indexes can be dropped, and then assembles each
 * table. Every map key and name is upper-cased, so lookups between the three queries line up.
 * createColumn and convertDataType turn one dictionary row into a Column that uses the model's own
 * type names.
 */
package kd.bos.datamodel.manager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.PrimaryKey;
import kd.bos.datamodel.pdm.model.Table;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DMMetaManager extends DBMetaManager {

	@Override
	public Collection<Table> queryAllTables(CommandContext ctx) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(
				" SELECT C.TABLE_NAME, C.COLUMN_NAME,C.DATA_TYPE,C.DATA_LENGTH,C.CHAR_LENGTH,C.DATA_PRECISION,C.DATA_SCALE,C.NULLABLE,C.DATA_DEFAULT,C.COLUMN_ID,CO.COMMENTS ");
		sql.append(
				" FROM USER_TAB_COLUMNS C INNER JOIN USER_TABLES A ON C.TABLE_NAME = A.TABLE_NAME LEFT JOIN USER_COL_COMMENTS CO ON C.TABLE_NAME=CO.TABLE_NAME AND C.COLUMN_NAME = CO.COLUMN_NAME ");
		// Tables whose names begin with BIN$ are excluded. The LEFT JOIN keeps columns that have
		// no comment, and their COMMENTS value is null.
		sql.append(" WHERE C.TABLE_NAME NOT LIKE 'BIN$%' ");
		// Sorting by table and then COLUMN_ID delivers each table's columns in declared order. The
		// LinkedHashMap keeps the tables in that same order.
		sql.append(" ORDER BY C.TABLE_NAME, C.COLUMN_ID ");
		List<Table> tableList = new ArrayList<>(100);
		Map<String, List<Column>> tabColListMap = new LinkedHashMap<>(16);
		executeDB(ctx, sql.toString(), null, rs -> {
			while (rs.next()) { // 同表下的列，聚集起来
				String upperTableName = rs.getString("TABLE_NAME").toUpperCase();
				// 过滤需要忽略的数据库表
				boolean isIgnore = isIgnoreTable(upperTableName);
				// An ignored table never gets a map entry, so the keys and indexes loaded below
				// for it are never looked up.
				if (!isIgnore) {
					List<Column> cols = tabColListMap.get(upperTableName);
					if (cols == null) {
						cols = new ArrayList<>(50);
						tabColListMap.put(upperTableName, cols);
					}
					cols.add(createColumn(rs));
				}
			}
			return null;
		});

		// Keys must be loaded before indexes because innerQueryAllIndex uses this map to skip the
		// index that backs each primary key.
		Map<String, PrimaryKey> primaryKeyMap = innerQueryAllPrimaryKey(ctx);
		Map<String, List<Index>> indexMap = innerQueryAllIndex(ctx, primaryKeyMap);

		// Only tables that produced at least one column row are built. A table that has keys or
		// indexes but no column row here is not returned.
		for (Map.Entry<String, List<Column>> entry : tabColListMap.entrySet()) {
			String tabName = entry.getKey();
			Table table = new Table(tabName);
			for (Column col : entry.getValue()) {
				table.addColumn(col);
			}
			PrimaryKey pk = primaryKeyMap.get(tabName);
			if (pk != null) {
				table.setPrimaryKey(pk);
			}

			List<Index> indexList = indexMap.get(tabName);
			if (indexList != null) {
				for (Index idx : indexList) {
					table.addIndex(idx);
				}
			}
			tableList.add(table);
		}
		return tableList;
	}

	/**
	 * Returns one table's columns in COLUMN_ID order, using the same createColumn as the bulk
	 * query. If no rows match, the list stays empty.
	 */
	private Collection<Column> queryColumns(CommandContext ctx, String table) throws Exception {
		// 注意：这里不能传小写
		table = table.toUpperCase(Locale.ENGLISH);
		StringBuilder sql = new StringBuilder();
		sql.append(
				" SELECT C.TABLE_NAME,C.COLUMN_NAME,C.DATA_TYPE,C.DATA_LENGTH,C.CHAR_LENGTH,C.DATA_PRECISION,C.DATA_SCALE,C.NULLABLE,C.DATA_DEFAULT,C.COLUMN_ID,CO.COMMENTS ");
		sql.append(
				" FROM USER_TAB_COLUMNS  C LEFT JOIN USER_COL_COMMENTS CO ON C.TABLE_NAME=CO.TABLE_NAME AND C.COLUMN_NAME = CO.COLUMN_NAME ");
		sql.append(" WHERE C.TABLE_NAME= ? ORDER BY C.COLUMN_ID ");
		return executeDB(ctx, sql.toString(), new Object[] { table }, rs -> {
			List<Column> columnList = new ArrayList<>(50);
			while (rs.next()) {
				columnList.add(createColumn(rs));
			}
			return columnList;
		});
	}

	/**
	 * Exposes the primary keys from innerQueryAllPrimaryKey, one per table, in the map's insertion
	 * order.
	 */
	private Collection<PrimaryKey> queryAllPrimaryKey(CommandContext ctx) throws Exception {
		Map<String, PrimaryKey> map = innerQueryAllPrimaryKey(ctx);
		return map.values();
	}

	/**
	 * Passing null as the key map keeps the indexes that back primary keys, so the flattened list
	 * holds every index of every table.
	 */
	private Collection<Index> queryAllIndex(CommandContext ctx) throws Exception {
		Map<String, List<Index>> map = innerQueryAllIndex(ctx, null);
		List<Index> list = new ArrayList<>(50);
		for (List<Index> l : map.values()) {
			list.addAll(l);
		}
		return list;
	}

	/**
	 * Builds per-table index lists keyed by upper-cased table name, from one row per index column.
	 * When primaryKeyMap is given, a row is dropped if its index name equals that table's
	 * primary-key constraint name. Columns are appended in COLUMN_POSITION order. For an index on
	 * (F1, F2), the position-1 row adds F1 before the position-2 row adds F2, even when rows of
	 * other indexes fall between them.
	 */
	private Map<String, List<Index>> innerQueryAllIndex(CommandContext ctx, Map<String, PrimaryKey> primaryKeyMap)
			throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT I.INDEX_NAME, I.INDEX_TYPE, T.TABLE_NAME, T.COLUMN_NAME, I.UNIQUENESS ");
		sql.append(
				"  FROM USER_IND_COLUMNS T INNER JOIN USER_INDEXES I ON T.INDEX_NAME = I.INDEX_NAME AND T.TABLE_NAME = I.TABLE_NAME");
		sql.append(" WHERE T.TABLE_NAME NOT LIKE 'BIN$%' ");
		sql.append(" ORDER BY T.COLUMN_POSITION");
		Map<String, List<Index>> idxMap = new LinkedHashMap<>(100);
		executeDB(ctx, sql.toString(), null, rs -> {
			while (rs.next()) {
				String table_name = rs.getString("TABLE_NAME").toUpperCase();
				String indexName = rs.getString("INDEX_NAME").toUpperCase();
				String column_name = rs.getString("COLUMN_NAME").toUpperCase();
				String uniqueness = rs.getString("UNIQUENESS");
				// 如果是主键索引，则不加到索引对象中
				if (primaryKeyMap != null) {
					PrimaryKey pk = primaryKeyMap.get(table_name);
					if (pk != null && indexName.equalsIgnoreCase(pk.getNumber())) {
						continue;
					}
				}
				// 同一个表名下的多个列的索引，需要组成到同一个索引对象中
				List<Index> idxList = idxMap.get(table_name);
				if (idxList == null) {
					idxList = new ArrayList<>(3);
					idxMap.put(table_name, idxList);
				}
				// 如果表存在这个索引，则只需要添加对应的列
				Index index = null;
				for (Index idx : idxList) {
					if (idx.getNumber().equalsIgnoreCase(indexName)) {
						index = idx;
						break;
					}
				}
				if (index == null) {
					index = new Index(indexName);
					// Uniqueness is read only from the first row of each index; later rows of that
					// index just add columns.
					if ("UNIQUE".equals(uniqueness)) {
						index.setUnique(true);
					}
					idxList.add(index);
				}
				index.addColumn(column_name, true);
			}
			return null;
		});
		return idxMap;
	}

	/**
	 * Collects each table's primary-key constraint (type 'P'), keyed by upper-cased table name.
	 * Ordering by constraint name and POSITION adds key columns in key order, so a key PK_T on (A,
	 * B) becomes PrimaryKey PK_T with A followed by B.
	 */
	@Nullable
	private Map<String, PrimaryKey> innerQueryAllPrimaryKey(CommandContext ctx) throws Exception {
		String sql = "SELECT A.TABLE_NAME,A.CONSTRAINT_NAME,A.COLUMN_NAME FROM USER_CONS_COLUMNS A INNER JOIN USER_CONSTRAINTS B ON A.CONSTRAINT_NAME = B.CONSTRAINT_NAME AND B.CONSTRAINT_TYPE = 'P' ORDER BY A.CONSTRAINT_NAME, A.POSITION ";

		Map<String, PrimaryKey> pkMap = new LinkedHashMap<>(100);
		executeDB(ctx, sql, null, rs -> {
			while (rs.next()) {
				String table_name = rs.getString("TABLE_NAME").toUpperCase();
				String constraint_name = rs.getString("CONSTRAINT_NAME").toUpperCase();
				String column_name = rs.getString("COLUMN_NAME").toUpperCase();
				PrimaryKey pk = pkMap.get(table_name);
				if (pk == null) {
					pk = new PrimaryKey(constraint_name);
					pkMap.put(table_name, pk);
				}
				pk.addCol(column_name);
			}
			return null;
		});
		return pkMap;
	}

	/**
	 * Builds a Column from one row of either column query; both queries select the same column
	 * names. DATA_DEFAULT is trimmed before conversion, so " SYSDATE " becomes SYSDATE and then
	 * getdate().
	 */
	@NotNull
	private Column createColumn(ResultSet rs) throws SQLException {
		String data_default = rs.getString("DATA_DEFAULT");

		String column_name = rs.getString("COLUMN_NAME").toUpperCase();
		String data_type = rs.getString("DATA_TYPE");
		int data_length = parseIntNullAsZero(rs.getString("DATA_LENGTH"));
		int char_length = parseIntNullAsZero(rs.getString("CHAR_LENGTH"));
		int data_precision = parseIntNullAsZero(rs.getString("DATA_PRECISION"));
		int data_scale = parseIntNullAsZero(rs.getString("DATA_SCALE"));
		boolean nullable = "Y".equals(rs.getString("NULLABLE"));
		String comments = rs.getString("COMMENTS");

		Column column = new Column(column_name);
		convertDataType(column, data_type, data_length, char_length, data_precision, data_scale);
		column.setAllowNull(nullable);
		if (data_default != null) {
			data_default = data_default.trim();
		}
		column.setDefaultValue(convertDefault(data_default));
		column.setComment(comments);
		return column;
	}

	/**
	 * Maps the dictionary type to a DataType name and sets length, precision and scale. SMALLINT,
	 * INT and BIGINT get fixed precisions equal to the digit count of their largest value (5, 10,
	 * 19). NUMBER and NUMERIC become DECIMAL, VARCHAR2 and NVARCHAR2 drop the 2, TIMESTAMP becomes
	 * DATETIME and TEXT becomes NCLOB. Any other type throws IllegalArgumentException, which fails
	 * the whole queryAllTables call.
	 */
	private void convertDataType(Column column, String dataType, int data_length, int char_length, int dataPrecision,
			int dataScale) {
		int length = data_length;
		int precision = dataPrecision;
		int scale = dataScale;

		String ksqlType = dataType.toUpperCase();
		switch (ksqlType) {
		case "VARCHAR2":
			ksqlType = "VARCHAR";
			break;
		case "NVARCHAR2":
			ksqlType = "NVARCHAR";
			break;
		case "SMALLINT":
			precision = 5;
			break;
		case "INT":
			precision = 10;
			break;
		case "BIGINT":
			precision = 19;
			break;
		case "DECIMAL":
		case "NUMERIC":
		case "NUMBER":
			ksqlType = "DECIMAL";
			break;
		case "CHAR":
		case "NCHAR":
		case "VARCHAR":
		case "NVARCHAR":
		case "CLOB":
		case "NCLOB":
		case "BLOB":
		case "DATETIME":
			break;
		case "TIMESTAMP":
			ksqlType = "DATETIME";
			break;
		case "TEXT":
			ksqlType = "NCLOB";
			break;
		default:
			throw new IllegalArgumentException("datatype : " + dataType);
		}
		column.setDataType(DataType.valueOf(ksqlType));
		column.setLength(length);
		column.setPrecision(precision);
		column.setScale(scale);
	}

	/**
	 * SYSDATE becomes getdate(), and a literal NULL default becomes null, meaning no default.
	 * Anything else, including null input, passes through unchanged.
	 */
	private String convertDefault(String data_default) {
		if ("SYSDATE".equals(data_default)) {
			return "getdate()";
		} else if ("NULL".equals(data_default)) {
			return null;
		}
		return data_default;
	}

}
