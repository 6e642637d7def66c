/*
 * Reads the current schema's table, column, primary key and index metadata from the
 * data-dictionary views and turns it into Table models. queryAllTables runs three queries: columns
 * first, then primary keys, then indexes. The primary-key map is passed into the index query so
 * that each key's own index is left out. Table names are uppercased in all three queries so that
 * their results can be joined by name. Dialect column types and defaults are mapped to KSQL forms
 * by convertDataType and convertDefault.
 */
package kd.bos.datamodel.manager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.PrimaryKey;
import kd.bos.datamodel.pdm.model.Table;

import org.jetbrains.annotations.NotNull;

class YasDBMetaManager extends DBMetaManager {

	
	@Override
	public Collection<Table> queryAllTables(CommandContext ctx) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" select A.TABLE_NAME,A.COLUMN_NAME,A.DATA_TYPE,A.DATA_LENGTH,A.DATA_PRECISION,A.DATA_SCALE,A.NULLABLE,A.DATA_DEFAULT,A.CHAR_LENGTH,B.COMMENTS ");
		sql.append(" from USER_TAB_COLUMNS A left join USER_COL_COMMENTS B on A.TABLE_NAME=B.TABLE_NAME and A.COLUMN_NAME = B.COLUMN_NAME ");
		// Sorting by table, then COLUMN_ID, lets the LinkedHashMap below keep tables in name order
		// and each table's columns in declared order.
		sql.append(" order by A.TABLE_NAME,A.COLUMN_ID ");
		
		List<Table> tableList = new ArrayList<>(100);
		Map<String,List<Column>> tabColListMap= new LinkedHashMap<>(16);
		
		executeDB(ctx, sql.toString(), null,rs->{
			while(rs.next()) {
				String tabName = rs.getString("TABLE_NAME").toUpperCase();
				// Rows of tables for which isIgnoreTable returns true are dropped here, so such
				// tables never get a Table.
				boolean isIgnore = isIgnoreTable(tabName);
				if(!isIgnore){
					List<Column> cols = tabColListMap.get(tabName);
					if(cols == null){
						cols = new ArrayList<>(50);
						tabColListMap.put(tabName, cols);
					}
					cols.add(createColumn(rs));
				}
			}
			return null;
		});
		

		//主键和索引数据
		Map<String,PrimaryKey> primaryKeyMap = innerQueryAllPrimaryKey(ctx);
		// Must run after the primary-key query, because the index query needs primaryKeyMap to
		// skip key indexes.
		Map<String,List<Index>> indexMap = innerQueryAllIndex(ctx,primaryKeyMap);
		
		// Only tables that returned column rows are built. Key or index entries for any other
		// table name are never read.
		for(Map.Entry<String, List<Column>> entry : tabColListMap.entrySet()){
			String tabName = entry.getKey();
			Table table = new Table(tabName);
			for(Column col: entry.getValue()){
				table.addColumn(col);
			}
			//设置主键
			PrimaryKey pk = primaryKeyMap.get(tabName);
			if(pk!=null){
				table.setPrimaryKey(pk);
			}
			List<Index> indexList = indexMap.get(tabName);
			if(indexList != null){
				for(Index idx :indexList){
					table.addIndex(idx);
				}
			}
			tableList.add(table);
		}
		return tableList;
	}

	/**
	 * 查询出所有的主键,返回数据Map表名和主键，排序按照约束名和字段顺序
	 */
	private Map<String, PrimaryKey> innerQueryAllPrimaryKey(CommandContext ctx) throws Exception {
		// Sorting by POSITION within each constraint appends key columns in key order. The first
		// constraint name seen for a table becomes the key's number.
		String sql = "SELECT A.TABLE_NAME,A.CONSTRAINT_NAME,A.COLUMN_NAME FROM USER_CONS_COLUMNS A INNER JOIN USER_CONSTRAINTS B ON A.CONSTRAINT_NAME = B.CONSTRAINT_NAME AND B.CONSTRAINT_TYPE = 'P' ORDER BY A.CONSTRAINT_NAME, A.POSITION ";
		Map<String, PrimaryKey> pkMap = new LinkedHashMap<>(100);
		executeDB(ctx, sql, null,rs->{
			while(rs.next()){
				String table_name = rs.getString("TABLE_NAME").toUpperCase();
				String constraint_name = rs.getString("CONSTRAINT_NAME").toUpperCase();
				String column_name = rs.getString("COLUMN_NAME").toUpperCase();
				PrimaryKey pk = pkMap.get(table_name);
				if(pk == null){	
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
	 * 查询出所有的索引(主键索引除外),按照字段顺序排序
	 */
	private Map<String,List<Index>> innerQueryAllIndex(CommandContext ctx,Map<String,PrimaryKey> primaryKeyMap) throws Exception{
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT I.INDEX_NAME, T.TABLE_NAME, T.COLUMN_NAME, I.UNIQUENESS,T.DESCEND ");
		sql.append("  FROM USER_IND_COLUMNS T INNER JOIN USER_INDEXES I ON T.INDEX_NAME = I.INDEX_NAME AND T.TABLE_NAME = I.TABLE_NAME");
		sql.append(" WHERE T.TABLE_NAME NOT LIKE 'BIN$%' ");//忽略掉删除表的索引
		// Rows are sorted only by column position, not by index name, so rows from different
		// indexes on a table arrive interleaved.
		sql.append(" ORDER BY T.COLUMN_POSITION");
		
		Map<String,List<Index>> idxMap = new LinkedHashMap<>(100);
		
		 executeDB(ctx,sql.toString(),null,rs->{
	        	while(rs.next()){
	        		String table_name = rs.getString("TABLE_NAME").toUpperCase();
	        		String indexName = rs.getString("INDEX_NAME").toUpperCase();
	        		String column_name = rs.getString("COLUMN_NAME").toUpperCase();
	        		String uniqueness = rs.getString("UNIQUENESS");
	        		String descend = rs.getString("DESCEND");
	        		
	        		if(primaryKeyMap!=null){
		        		PrimaryKey pk = primaryKeyMap.get(table_name);
		        		if(pk!=null){//忽略掉主键的索引
		        			// An index is skipped only when its name matches the key constraint
		        			// name, ignoring case. A key index with any other name is kept as an
		        			// ordinary index.
		        			if(indexName.equalsIgnoreCase(pk.getNumber())){
		        				continue;
		        			}
		        		}
	        		}
	        		List<Index> idxList = idxMap.get(table_name);
	        		if(idxList == null){
	        			idxList = new ArrayList<>(3);
	        			idxMap.put(table_name, idxList);
	        		}
	        		Index index = null;
	        		// Because rows are interleaved, the index may already exist in the list. A
	        		// linear search by name finds it, so each index is built once and gains its
	        		// columns in position order.
	        		for(Index idx : idxList){
	        			if(idx.getNumber().equalsIgnoreCase(indexName)){
	        				index  = idx;
	        				break;
	        			}
	        		}
	        		if(index == null){
	        			index = new Index(indexName);
	        			// Uniqueness is read only from the row that creates the index. Later rows
	        			// of the same index do not change it.
	        			if("Y".equals(uniqueness)){
	        				index.setUnique(true);
	        			}
	        			idxList.add(index);
	        		}
	        		// Any DESCEND value other than "DESC", including null, adds the column as
	        		// ascending.
	        		if("DESC".equals(descend)){
	        			index.addColumn(column_name,false);
	        		}else{
	        			index.addColumn(column_name,true);
	        		}
	        	}
	        	return null;
	        });
	        return idxMap;
	}
	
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
		// Type, length, precision and scale are set together. An unsupported type throws here and
		// aborts the whole queryAllTables call.
		convertDataType(column,data_type,data_length,char_length,data_precision,data_scale);
		
		column.setAllowNull(nullable);
		if(data_default!=null) {
			// Trimming is needed because convertDefault compares whole strings. For example,
			// "SYSDATE " would not match without it.
			data_default = data_default.trim();
		}
		column.setDefaultValue(convertDefault(data_default));
		column.setComment(comments);
		return column;
	}
	private void convertDataType(Column column,String dataType,int data_length,int char_length,int dataPrecision,int dataScale) {
		int length = data_length,data_precision = dataPrecision,data_scale = dataScale;
		String ksqlType = dataType.toUpperCase();
		switch (ksqlType) {									// KSQL
			case "CHAR":
			case "NCHAR":
			case "VARCHAR":
			case "NVARCHAR":
				// For character types the length comes from CHAR_LENGTH instead of DATA_LENGTH.
				length = char_length;
				break;
			case "SMALLINT":
				data_precision = 5;
				break;
			case "INTEGER":
				// There is no break here on purpose. For example, "integer" becomes "INT" and then
				// falls into the INT case, which sets precision to 10.
				ksqlType = "INT";
			case "INT":
				data_precision = 10;
				break;
			case "BIGINT":
				data_precision = 19;
				break;
			case "TIMESTAMP":
				ksqlType = "DATETIME";
				break;
			case "NUMBER": {
				ksqlType = "DECIMAL";
				break;
			}
			case "CLOB":
			case "NCLOB":
			case "BLOB":
				break;
			default:
				throw new IllegalArgumentException("datatype : " + dataType);
		}	
		// The final name must match a DataType constant, so renamed types such as DATETIME and
		// DECIMAL are resolved by name.
		column.setDataType(DataType.valueOf(ksqlType));
		column.setLength(length);
		column.setPrecision(data_precision);
		column.setScale(data_scale);
	}
	private String convertDefault(String data_default) {
		// The checks are case-sensitive. LOCALTIMESTAMP and SYSDATE both become "getdate()", a
		// literal NULL becomes no default, and any other text is returned unchanged.
		if("LOCALTIMESTAMP".equals(data_default))
			return "getdate()";
		else if("SYSDATE".equals(data_default))
			return "getdate()";
		else if("NULL".equals(data_default))
			return null;
		return data_default;
	}
}
