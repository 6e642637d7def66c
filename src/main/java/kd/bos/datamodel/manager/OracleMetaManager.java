/*
 * Reads the current Oracle schema's data-dictionary views and builds Table, Column, PrimaryKey and
 * Index model objects from them. queryAllTables drives the main path. It first collects every
 * column grouped by table, then loads primary keys, then loads indexes. The key map is passed to
 * the index query so that each table's key index is left out. Column rows go through createColumn,
 * which maps Oracle types and default values using the ignoreUnicode flag, so that flag must be
 * set before querying. Checked exceptions inside the result-set callbacks are rethrown through
 * sneakyThrow.
 */
package kd.bos.datamodel.manager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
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

class OracleMetaManager extends DBMetaManager{


    /**
     * When true, convertDataType maps NCHAR, NVARCHAR2 and NCLOB to CHAR, VARCHAR and CLOB, so
     * national-character columns look the same as plain ones.
     */
    private boolean ignoreUnicode = false;

    @Override
    public void setIgnoreUnicode(boolean ignoreUnicode) {
        this.ignoreUnicode = ignoreUnicode;
    }

    @Override
    public Collection<Table> queryAllTables(CommandContext ctx) throws Exception {

        StringBuilder sql = new StringBuilder();
        // The inner join with USER_TABLES limits rows to real tables, since USER_TAB_COLUMNS also
        // lists view columns. The left join keeps columns that have no comment, whose COMMENTS is
        // then null.
        sql.append(" SELECT C.TABLE_NAME, C.COLUMN_NAME,C.DATA_TYPE,C.DATA_LENGTH,C.CHAR_LENGTH,C.DATA_PRECISION,C.DATA_SCALE,C.NULLABLE,C.DATA_DEFAULT,C.COLUMN_ID,CO.COMMENTS ")
                .append(" FROM USER_TAB_COLUMNS C INNER JOIN USER_TABLES A ON C.TABLE_NAME = A.TABLE_NAME LEFT JOIN USER_COL_COMMENTS CO ON C.TABLE_NAME=CO.TABLE_NAME AND C.COLUMN_NAME = CO.COLUMN_NAME ")
                .append(" ORDER BY C.TABLE_NAME, C.COLUMN_ID ");

        List<Table> tableList = new ArrayList<>(100);
        // LinkedHashMap keeps tables in TABLE_NAME order from the query, and each list keeps
        // columns in COLUMN_ID order, so the returned tables and columns follow the dictionary
        // order.
        Map<String, List<Column>> tabColListMap = new LinkedHashMap<>(16);

        executeDB(ctx, sql.toString(), null, rs -> {
            try {
                while (rs.next()) {
                    String tabName = rs.getString("TABLE_NAME").toUpperCase();
                    // Skipped tables never get a map entry, so they are absent from the result
                    // along with their keys and indexes.
                    boolean isIgnore = isIgnoreTable(tabName);
                    if(!isIgnore) {
                        List<Column> cols = tabColListMap.get(tabName);
                        if(cols == null) {
                            cols = new ArrayList<>(50);
                            tabColListMap.put(tabName, cols);
                        }
                        cols.add(createColumn(rs));
                    }
                }
                return null;
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        });

        // Keys must be loaded before indexes because innerQueryAllIndex uses this map to drop the
        // index that enforces each primary key.
        Map<String, PrimaryKey> primaryKeyMap = innerQueryAllPrimaryKey(ctx);
        Map<String, List<Index>> indexMap = innerQueryAllIndex(ctx, primaryKeyMap);

        //转换Table
        for(Map.Entry<String, List<Column>> entry : tabColListMap.entrySet()) {
            String tabName = entry.getKey();
            Table table = new Table(tabName);

            for(Column col : entry.getValue()) {
                table.addColumn(col);
            }

            // A table without a primary-key constraint is left with no key set.
            PrimaryKey pk = primaryKeyMap.get(tabName);
            if(pk != null) {
                table.setPrimaryKey(pk);
            }

            List<Index> indexList = indexMap.get(tabName);
            if(indexList != null) {
                for(Index idx : indexList) {
                    table.addIndex(idx);
                }
            }
            tableList.add(table);
        }
        return tableList;
    }

    /**
     * Uses a bound parameter and, unlike queryAllTables, neither joins USER_TABLES nor calls
     * isIgnoreTable. An unknown name gives an empty list. Locale.ENGLISH keeps the upper-casing of
     * letters such as i independent of the default locale.
     */
    private Collection<Column> queryColumns(CommandContext ctx, String table) throws Exception {
        table = table.toUpperCase(Locale.ENGLISH);
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT C.TABLE_NAME,C.COLUMN_NAME,C.DATA_TYPE,C.DATA_LENGTH,C.CHAR_LENGTH,C.DATA_PRECISION,C.DATA_SCALE,C.NULLABLE,C.DATA_DEFAULT,C.COLUMN_ID,CO.COMMENTS ")
                .append(" FROM USER_TAB_COLUMNS  C LEFT JOIN USER_COL_COMMENTS CO ON C.TABLE_NAME=CO.TABLE_NAME AND C.COLUMN_NAME = CO.COLUMN_NAME ")
                .append(" WHERE C.TABLE_NAME= ? ORDER BY C.COLUMN_ID ");

        return executeDB(ctx, sql.toString(), new Object[]{table}, rs -> {
            try {
                List<Column> columnList = new ArrayList<>(50);

                while (rs.next()) {
                    columnList.add(createColumn(rs));
                }

                return columnList;
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        });
    }

    private Collection<PrimaryKey> queryAllPrimaryKey(CommandContext ctx) throws Exception {
        Map<String, PrimaryKey> map = innerQueryAllPrimaryKey(ctx);
        // Returns the map's values view, one key per table, in constraint-name order.
        return map.values();
    }

    private Collection<Index> queryAllIndex(CommandContext ctx) throws Exception {


        // Passing null turns off primary-key filtering, so key-backing indexes are included here.
        Map<String, List<Index>> map = innerQueryAllIndex(ctx, null);
        List<Index> list = new ArrayList<>(50);
        for(List<Index> l : map.values()) {
            list.addAll(l);
        }
        return list;
    }

    private Map<String,List<Index>> innerQueryAllIndex(CommandContext ctx, Map<String, PrimaryKey> primaryKeyMap) throws Exception {


        // Oracle stores a descending index column as a hidden generated column whose DATA_DEFAULT
        // holds the quoted real column name. This query maps each such generated column to that
        // name.
        String descSql = "SELECT T.TABLE_NAME, T.COLUMN_NAME, I.DATA_DEFAULT FROM USER_IND_COLUMNS T INNER JOIN USER_TAB_COLS I ON T.TABLE_NAME = I.TABLE_NAME AND T.COLUMN_NAME = I.COLUMN_NAME WHERE T.DESCEND = 'DESC'";
        final Map<String,String> descIndexColMap = new HashMap<>(16);
        executeDB(ctx, descSql, null, rs -> {
            try {
                while (rs.next()) {
                    String table_name = rs.getString("TABLE_NAME").toUpperCase();
                    String column_name = rs.getString("COLUMN_NAME").toUpperCase();
                    // For example, a DATA_DEFAULT of "FNAME" with its double quotes becomes FNAME,
                    // stored under a key such as T_X.SYS_NC00005$.
                    String colName = rs.getString("DATA_DEFAULT").replace("\"","");
                    descIndexColMap.put(table_name + "." + column_name, colName);
                }
                return null;
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        });


        StringBuilder sql = new StringBuilder();
        sql.append("SELECT I.INDEX_NAME, T.TABLE_NAME, T.COLUMN_NAME, I.UNIQUENESS, T.DESCEND ");
        sql.append("  FROM USER_IND_COLUMNS T INNER JOIN USER_INDEXES I ON T.INDEX_NAME = I.INDEX_NAME AND T.TABLE_NAME = I.TABLE_NAME");
        // Names starting with BIN$ belong to dropped tables in the recycle bin.
        sql.append(" WHERE T.TABLE_NAME NOT LIKE 'BIN$%' ");
        // Rows for all indexes are sorted only by column position. Because each index's columns
        // are appended as they arrive, they still end up in position order within that index.
        sql.append(" ORDER BY T.COLUMN_POSITION");

        Map<String,List<Index>> idxMap = new LinkedHashMap<>(100);
        executeDB(ctx, sql.toString(), null, rs -> {
            try {
                while (rs.next()) {
                    String table_name = rs.getString("TABLE_NAME").toUpperCase();
                    String indexName = rs.getString("INDEX_NAME").toUpperCase();
                    String column_name = rs.getString("COLUMN_NAME").toUpperCase();
                    String uniqueness = rs.getString("UNIQUENESS");

                    //过滤主键索引
                    if(primaryKeyMap != null) {
                        PrimaryKey pk = primaryKeyMap.get(table_name);
                        if(pk != null && indexName.equalsIgnoreCase(pk.getNumber())) {
                            continue;
                        }
                    }

                    List<Index> idxList = idxMap.get(table_name);
                    if(idxList == null) {
                        idxList = new ArrayList<>(3);
                        idxMap.put(table_name, idxList);
                    }

                    // Linear search through the table's indexes. The first row seen for an index
                    // name creates the Index, and its UNIQUENESS decides uniqueness.
                    Index index = null;
                    for(Index idx : idxList) {
                        if(idx.getNumber().equalsIgnoreCase(indexName)) {
                            index = idx;
                            break;
                        }
                    }

                    if(index == null) {
                        index = new Index(indexName);
                        if("UNIQUE".equals(uniqueness)) {
                            index.setUnique(true);
                        }

                        //oracle 这里不需要比较Cluster
                        index.setIgnoreCompareCluster(true);
                        idxList.add(index);
                    }

                    // For a descending column, the real column name is added with false. Every
                    // other column keeps its own name and is added with true.
                    String colName = descIndexColMap.get(table_name + "." + column_name);

                    if(colName != null) {
                        index.addColumn(colName, false);
                    }else {
                        index.addColumn(column_name, true);
                    }

                }
                return null;
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        });
        return idxMap;
    }

    @Nullable
    private Map<String, PrimaryKey> innerQueryAllPrimaryKey(CommandContext ctx) throws Exception {
        // Sorting by constraint then POSITION adds each key's columns in key order. The result is
        // keyed by table name, and the first constraint name met for a table becomes the key's
        // name.
        String sql = "SELECT A.TABLE_NAME,A.CONSTRAINT_NAME,A.COLUMN_NAME FROM USER_CONS_COLUMNS A INNER JOIN USER_CONSTRAINTS B ON A.CONSTRAINT_NAME = B.CONSTRAINT_NAME AND B.CONSTRAINT_TYPE = 'P' ORDER BY A.CONSTRAINT_NAME, A.POSITION ";

        Map<String, PrimaryKey> pkMap = new LinkedHashMap<>(100);
        executeDB(ctx, sql, null, rs -> {
            try {
                while (rs.next()) {
                    String table_name = rs.getString("TABLE_NAME").toUpperCase();
                    String constraint_name = rs.getString("CONSTRAINT_NAME").toUpperCase();
                    String column_name = rs.getString("COLUMN_NAME").toUpperCase();

                    PrimaryKey pk = pkMap.get(table_name);
                    if(pk == null) {
                        pk = new PrimaryKey(constraint_name);
                        pk.setIgnoreCompareCluster(true);
                        pkMap.put(table_name,pk);
                    }
                    pk.addCol(column_name);
                }
                return null;
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        });
        return pkMap;
    }

    @NotNull
    private Column createColumn(ResultSet rs) throws SQLException {
        // DATA_DEFAULT may be null and may carry surrounding whitespace, which is trimmed below
        // before convertDefault sees it.
        String data_default = rs.getString("DATA_DEFAULT");
        String column_name = rs.getString("COLUMN_NAME").toUpperCase();
        String data_type = rs.getString("DATA_TYPE");
        int data_length = parseIntNullAsZero(rs.getString("DATA_LENGTH"));
        int char_length = parseIntNullAsZero(rs.getString("CHAR_LENGTH"));
        int data_precision = parseIntNullAsZero(rs.getString("DATA_PRECISION"));
        int data_scale = parseIntNullAsZero(rs.getString("DATA_SCALE"));
        // Only the dictionary value Y counts as nullable. Any other value, including null, gives a
        // NOT NULL column.
        boolean nullable = "Y".equals(rs.getString("NULLABLE"));
        String comments = rs.getString("COMMENTS");

        //内部Column对象
        Column column = new Column(column_name);

        // Type mapping runs first and sets type and length. Precision and scale are then copied as
        // read, even for types that ignore them.
        convertDataType(column,data_type,data_length,char_length,data_precision,data_scale);

        column.setPrecision(data_precision);
        column.setScale(data_scale);
        column.setAllowNull(nullable);

        if (data_default != null) {
            data_default = data_default.trim();
        }

        //转换默认值
        convertDefault(column, data_default);

        column.setComment(comments);
        return column;
    }

    private void convertDataType(Column column, String dataType, int data_length, int char_length, int dataPrecision, int dataScale) {

        String ksqlType;

        int length = data_length;

        // Whole numbers with precision 10, 5 or 19 become INT, SMALLINT or BIGINT with byte
        // lengths 4, 2 and 8. For example, NUMBER(12,0) or NUMBER(10,2) becomes DECIMAL and keeps
        // DATA_LENGTH as its length.
        if (dataType.equalsIgnoreCase("NUMBER")) {
            if(dataScale == 0){
                if(dataPrecision == 10){
                    ksqlType = "INT";
                    length = 4;
                }else if(dataPrecision == 5){
                    ksqlType = "SMALLINT";
                    length = 2;
                }else if(dataPrecision == 19){
                    ksqlType = "BIGINT";
                    length = 8;
                }else{
                    ksqlType = "DECIMAL";
                }
            }else{
                ksqlType = "DECIMAL";
            }
        } else if (dataType.equalsIgnoreCase("CHAR")) {
            ksqlType = "CHAR";
            length = char_length;
        }else if (dataType.equalsIgnoreCase("NCHAR")) {
            if(ignoreUnicode) {
                ksqlType = "CHAR";
            }else {
                ksqlType = "NCHAR";
            }
            length = char_length;

        } else if (dataType.equalsIgnoreCase("VARCHAR2")) {
            ksqlType = "VARCHAR";
            length = char_length;
        } else if (dataType.equalsIgnoreCase("NVARCHAR2")) {
            if(ignoreUnicode) {
                ksqlType = "VARCHAR";
            }else {
                ksqlType = "NVARCHAR";
            }

            length = char_length;
        } else if (dataType.equalsIgnoreCase("NCLOB")) {
            if(ignoreUnicode) {
                ksqlType = "CLOB";
            }else {
                ksqlType = "NCLOB";
            }
        } else if (dataType.equalsIgnoreCase("BLOB")) {
            // LOB and date types keep DATA_LENGTH as their length.
            ksqlType = "BLOB";
        } else if (dataType.equalsIgnoreCase("CLOB")) {
            ksqlType = "CLOB";
        }  else if (dataType.matches("(?i)TIMESTAMP(\\(\\d\\))?")|| dataType.equalsIgnoreCase("DATE")) {
            ksqlType = "DATETIME";
        } else {
            // Any other Oracle type fails here. Inside queryAllTables this escapes the callback
            // and aborts the whole table scan.
            throw new IllegalArgumentException("datatype : "+dataType);
        }
        column.setDataType(DataType.valueOf(ksqlType));

        column.setLength(length);
    }

    private void convertDefault(Column column, String data_default) {
        // The null check comes after the two string comparisons and before startsWith, so a column
        // with no default never reaches startsWith. A literal NULL default is also stored as null.
        if("SYSDATE".equals(data_default)) {
            //兼容sqlserver的写法
            data_default = "getdate()";
        } else if("NULL".equals(data_default) || "null".equals(data_default) || data_default == null) {
            data_default = null;
        } else if(data_default.startsWith("TO_DATE('")) {
            // Keeps only the first TO_DATE argument without quotes. For example,
            // TO_DATE('X','FMT') becomes 'X','FMT') and then 'X' after the split, and finally X.
            data_default = data_default.replace("TO_DATE(","").split(",")[0];
            data_default = data_default.replace("'","");
        }
        column.setDefaultValue(data_default);
    }

    /**
     * Rethrows any throwable unchanged without declaring it, so checked exceptions can leave the result-set lambdas.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns normally. The RuntimeException return type only lets callers write throw
        // sneakyThrow(e), so the compiler sees the callback path end there.
        throw (T) thrown;
    }


}
