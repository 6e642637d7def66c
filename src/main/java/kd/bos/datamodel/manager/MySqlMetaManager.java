/*
 * Reads MySQL's information_schema for the current schema and builds Table models with columns, a
 * primary key and indexes. queryAllTables groups the ordered column rows by upper-cased table
 * name, loads the primary keys, loads the indexes using the key map so the key's own index is
 * skipped, and then assembles each table. Defaults of character or text columns are wrapped in
 * quotes. Integer types get byte lengths rather than precisions.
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

class MySqlMetaManager extends DBMetaManager {

	/**
	 * The switch has no effect here; columns are read the same way whatever value is passed.
	 */
	@Override
	public void setIgnoreUnicode(boolean ignoreUnicode) {
		// nothing
	}

	@Override
	public Collection<Table> queryAllTables(CommandContext ctx) throws Exception {
		// Ordering by table and then ordinal_position keeps each table's columns contiguous and in
		// declared order.
		String sql = "select table_name,column_name,data_type,character_maximum_length,numeric_precision,numeric_scale,is_nullable,column_default,ordinal_position,column_comment "
				+ "from information_schema.columns where table_schema = schema() order by table_name,ordinal_position";

		List<Table> tableList = new ArrayList<>(100);
		Map<String, List<Column>> tabColListMap = new LinkedHashMap<>(16);
		executeDB(ctx, sql, null, rs -> {
			while (rs.next()) { // 同表下的列，聚集起来
				String upperTableName = rs.getString("table_name").toUpperCase();
				// 过滤需要忽略的数据库表
				boolean isIgnore = isIgnoreTable(upperTableName);
				// An ignored table gets no entry, so its keys and indexes are never attached.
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

		// Keys are loaded first because the index pass needs them to drop the PRIMARY index.
		Map<String, PrimaryKey> primaryKeyMap = innerQueryAllPrimaryKey(ctx);
		Map<String, List<Index>> indexMap = innerQueryAllIndex(ctx, primaryKeyMap);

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
	 * Fetches one table's columns by name in ordinal order, using the same row mapping as the bulk
	 * query.
	 */
	private Collection<Column> queryColumns(CommandContext ctx, String table) throws Exception {
		// 注意：这里不能传小写
		table = table.toUpperCase(Locale.ENGLISH);
		String sql = "select table_name,column_name,data_type,character_maximum_length,numeric_precision,numeric_scale,is_nullable,column_default,ordinal_position,column_comment from information_schema.columns "
				+ "where table_schema = schema() and table_name = ? order by ordinal_position";

		return executeDB(ctx, sql, new Object[] { table }, rs -> {
			List<Column> columnList = new ArrayList<Column>(50);
			while (rs.next()) {
				columnList.add(createColumn(rs));
			}
			return columnList;
		});
	}

	private Collection<PrimaryKey> queryAllPrimaryKey(CommandContext ctx) throws Exception {
		Map<String, PrimaryKey> map = innerQueryAllPrimaryKey(ctx);
		return map.values();
	}

	/**
	 * With a null key map the PRIMARY index is kept, so the flattened list covers every index.
	 */
	private Collection<Index> queryAllIndex(CommandContext ctx) throws Exception {
		Map<String, List<Index>> map = innerQueryAllIndex(ctx, null);
		List<Index> list = new ArrayList<Index>(50);
		for (List<Index> l : map.values()) {
			list.addAll(l);
		}
		return list;
	}

	/**
	 * Builds per-table index lists from information_schema.statistics, one row per index column.
	 * Sorting by index name and seq_in_index appends each index's columns in index order. Rows for
	 * same-named indexes on different tables are kept apart by the per-table list lookup.
	 */
	private Map<String, List<Index>> innerQueryAllIndex(CommandContext ctx, Map<String, PrimaryKey> primaryKeyMap)
			throws Exception {
		String sql = "select INDEX_NAME,TABLE_NAME,COLUMN_NAME,NON_UNIQUE from information_schema.statistics "
				+ "where table_schema = schema() order by index_name,seq_in_index";
		Map<String, List<Index>> idxMap = new LinkedHashMap<>(100);
		executeDB(ctx, sql, null, rs -> {
			while (rs.next()) {
				String table_name = rs.getString("TABLE_NAME").toUpperCase();
				String indexName = rs.getString("INDEX_NAME").toUpperCase();
				String column_name = rs.getString("COLUMN_NAME").toUpperCase();
				// NON_UNIQUE is 0 for a unique index, which is why the value is compared with "0"
				// below. Only the index's first row decides.
				String uniqueness = rs.getString("NON_UNIQUE");
				// 如果是主键索引，则不加到索引对象中
				if (primaryKeyMap != null) {
					PrimaryKey pk = primaryKeyMap.get(table_name);
					// Every MySQL primary key is named PRIMARY, both as a constraint and as an
					// index, so this match drops exactly the key's index.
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
					if ("0".equals(uniqueness)) {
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
	 * Reads KEY_COLUMN_USAGE rows whose constraint is PRIMARY, in ORDINAL_POSITION order, so a key
	 * on (A, B) gets A and then B. Every resulting PrimaryKey is therefore named PRIMARY.
	 */
	@Nullable
	private Map<String, PrimaryKey> innerQueryAllPrimaryKey(CommandContext ctx) throws Exception {
		String sql = "select TABLE_NAME, CONSTRAINT_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE "
				+ "where TABLE_SCHEMA = schema() and CONSTRAINT_NAME = 'PRIMARY' ORDER BY CONSTRAINT_NAME, ORDINAL_POSITION";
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
	 * Builds a Column from one information_schema.columns row. Precision and scale are set here
	 * from numeric_precision and numeric_scale because convertDataType never sets them.
	 */
	@NotNull
	private Column createColumn(ResultSet rs) throws SQLException {
		String data_default = rs.getString("column_default");

		String column_name = rs.getString("column_name").toUpperCase();
		String data_type = rs.getString("data_type");
		int data_length = parseIntNullAsZero(rs.getString("character_maximum_length"));
		int data_precision = parseIntNullAsZero(rs.getString("numeric_precision"));
		int data_scale = parseIntNullAsZero(rs.getString("numeric_scale"));
		boolean nullable = "YES".equals(rs.getString("is_nullable"));
		String comments = rs.getString("column_comment");

		Column column = new Column(column_name);
		convertDataType(column, data_type, data_length, data_precision, data_scale);
		column.setPrecision(data_precision);
		column.setScale(data_scale);
		column.setAllowNull(nullable);
		if (data_default != null) {
			data_default = data_default.trim();
		}
		// Passes the already mapped DataType so that character defaults can be quoted, which
		// requires convertDataType to have run first.
		column.setDefaultValue(convertDefault(column.getDataType(), data_default));
		column.setComment(comments);
		return column;
	}

	/**
	 * Maps MySQL's type name to a DataType and sets the length. SMALLINT, INT and BIGINT get their
	 * storage sizes in bytes (2, 4, 8) instead of character_maximum_length. LONGTEXT and TEXT
	 * become CLOB, and LONGBLOB becomes BLOB. Any other type, such as TINYINT or DATE, throws
	 * IllegalArgumentException and fails the whole queryAllTables call.
	 */
	private void convertDataType(Column column, String dataType, int data_length, int dataPrecision,
			int dataScale) {
		int length = data_length;

		String ksqlType = dataType.toUpperCase();
		switch (ksqlType) {
		case "SMALLINT":
			length = 2;
			break;
		case "INT":
			length = 4;
			break;
		case "BIGINT":
			length = 8;
			break;
		case "DECIMAL":
		case "CHAR":
		case "VARCHAR":
		case "BLOB":
		case "DATETIME":
			break;
		case "LONGTEXT":
		case "TEXT":
			ksqlType = "CLOB";
			break;
		case "LONGBLOB":
			ksqlType = "BLOB";
			break;
		default:
			throw new IllegalArgumentException("datatype : " + dataType);
		}
		column.setDataType(DataType.valueOf(ksqlType));
		column.setLength(length);
	}

	/**
	 * CURRENT_TIMESTAMP becomes getdate(). A non-null default on a character or text column is
	 * wrapped in single quotes, so abc becomes 'abc'. Other values, and null, pass through
	 * unchanged.
	 */
	private String convertDefault(DataType data_type, String data_default) {
		if ("CURRENT_TIMESTAMP".equals(data_default)) {
			return "getdate()";
		} else if (data_default != null && data_type.isCharOrTextType()) {
			return "'" + data_default + "'";
		}
		return data_default;
	}

}
