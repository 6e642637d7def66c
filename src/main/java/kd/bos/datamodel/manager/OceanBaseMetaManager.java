/*
 * Reads table metadata from Oracle-style dictionary views (USER_TAB_COLUMNS, USER_INDEXES,
 * USER_CONSTRAINTS and related views) and builds Table, Column, PrimaryKey and Index model objects
 * from it. queryAllTables groups column rows by upper-cased table name. It then loads primary keys
 * and passes them to the index query, so the index named after each primary-key constraint is not
 * also reported as an ordinary index. createColumn maps each dictionary type to a DataType and
 * normalizes the default value. The ignoreUnicode flag is read during type mapping, so it must be
 * set before any query runs.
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

class OceanBaseMetaManager extends DBMetaManager {

    /**
     * When true, NCHAR, NVARCHAR(2) and NCLOB columns are reported as CHAR, VARCHAR and CLOB.
     */
    private boolean ignoreUnicode = false;

    @Override
    public void setIgnoreUnicode(boolean ignoreUnicode) {
        this.ignoreUnicode = ignoreUnicode;
    }

    /**
     * Returns one Table per table that is not ignored, with its columns, its primary key if any
     * and its indexes. Tables with no rows in USER_TAB_COLUMNS never appear, because only the
     * column query creates tables.
     */
    @Override
    public Collection<Table> queryAllTables(CommandContext ctx) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT C.TABLE_NAME, C.COLUMN_NAME,C.DATA_TYPE,C.DATA_LENGTH,C.CHAR_LENGTH,C.DATA_PRECISION,C.DATA_SCALE,C.NULLABLE,C.DATA_DEFAULT,C.COLUMN_ID,CO.COMMENTS ");
        sql.append(" FROM USER_TAB_COLUMNS C INNER JOIN USER_TABLES A ON C.TABLE_NAME = A.TABLE_NAME LEFT JOIN USER_COL_COMMENTS CO ON C.TABLE_NAME=CO.TABLE_NAME AND C.COLUMN_NAME = CO.COLUMN_NAME ");
        // Within each table, rows arrive in COLUMN_ID order, so appending them keeps the columns
        // in their defined order.
        sql.append(" ORDER BY C.TABLE_NAME, C.COLUMN_ID ");

        List<Table> tableList = new ArrayList<Table>(100);
        // LinkedHashMap keeps tables in first-seen order, which follows the TABLE_NAME sort, so
        // the returned list comes out in that order too.
        Map<String, List<Column>> tabColListMap = new LinkedHashMap<String, List<Column>>(16);
        executeDB(ctx, sql.toString(), null,
            (ResultSet rs) -> {
                while (rs.next()) {
                    String tableName = rs.getString("TABLE_NAME").toUpperCase();
                    // Rows of tables rejected by isIgnoreTable are dropped here. Only keys of this
                    // map become Table objects, so those tables also get no primary key or index.
                    boolean isIgnore = isIgnoreTable(tableName);
                    if (isIgnore) {
                        continue;
                    }
                    List<Column> cols = tabColListMap.get(tableName);
                    if (cols == null) {
                        cols = new ArrayList<Column>(50);
                        tabColListMap.put(tableName, cols);
                    }
                    cols.add(createColumn(rs));
                }
                return null;
            });

        // Primary keys are loaded first because the index query needs them to skip each table's
        // primary-key index.
        Map<String, PrimaryKey> primaryKeyMap = innerQueryAllPrimaryKey(ctx);
        Map<String, List<Index>> indexMap = innerQueryAllIndex(ctx, primaryKeyMap);

        for (Map.Entry<String, List<Column>> entry : tabColListMap.entrySet()) {
            String tableName = entry.getKey();
            Table table = new Table(tableName);

            for (Column col : entry.getValue()) {
                table.addColumn(col);
            }

            PrimaryKey pk = primaryKeyMap.get(tableName);
            if (pk != null) {
                table.setPrimaryKey(pk);
            }

            List<Index> indexList = indexMap.get(tableName);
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
     * Reads the same columns as queryAllTables but for one table, in COLUMN_ID order. The name is
     * upper-cased with the English locale so the bind value matches the stored names whatever the
     * default locale is. A table with no rows yields an empty list.
     */
    private Collection<Column> queryColumns(CommandContext ctx, String table) throws Exception {
        table = table.toUpperCase(Locale.ENGLISH);
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT C.TABLE_NAME,C.COLUMN_NAME,C.DATA_TYPE,C.DATA_LENGTH,C.CHAR_LENGTH,C.DATA_PRECISION,C.DATA_SCALE,C.NULLABLE,C.DATA_DEFAULT,C.COLUMN_ID,CO.COMMENTS ");
        sql.append(" FROM USER_TAB_COLUMNS  C LEFT JOIN USER_COL_COMMENTS CO ON C.TABLE_NAME=CO.TABLE_NAME AND C.COLUMN_NAME = CO.COLUMN_NAME ");
        sql.append(" WHERE C.TABLE_NAME= ? ORDER BY C.COLUMN_ID ");

        return executeDB(ctx, sql.toString(), new Object[] {table},
            (ResultSet rs) -> {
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
     * Passing null turns off the primary-key filter, so primary-key indexes are included here; the
     * lists of all tables are flattened into one.
     */
    private Collection<Index> queryAllIndex(CommandContext ctx) throws Exception {
        Map<String, List<Index>> map = innerQueryAllIndex(ctx, null);

        List<Index> list = new ArrayList<>(50);
        for (List<Index> l : map.values())
            list.addAll(l);
        return list;
    }

    private Map<String, List<Index>> innerQueryAllIndex(CommandContext ctx, Map<String, PrimaryKey> primaryKeyMap) throws Exception {
        // For descending index columns, the dictionary lists a generated column whose DATA_DEFAULT
        // holds the quoted source column name. This first pass maps TABLE.GENERATED_COLUMN to that
        // name with the quotes removed, e.g. "FNAME" becomes FNAME.
        String descSql = "SELECT T.TABLE_NAME, T.COLUMN_NAME, I.DATA_DEFAULT FROM USER_IND_COLUMNS T INNER JOIN USER_TAB_COLS I ON T.TABLE_NAME = I.TABLE_NAME AND T.COLUMN_NAME = I.COLUMN_NAME WHERE T.DESCEND = 'DESC'";
        Map<String, String> descIndexColMap = new HashMap<>(16);
        executeDB(ctx,
            descSql, null,
            (ResultSet rs) -> {
                while (rs.next()) {
                    String tableName = rs.getString("TABLE_NAME").toUpperCase();
                    String columnName = rs.getString("COLUMN_NAME").toUpperCase();
                    String colName = rs.getString("DATA_DEFAULT").replace("\"", "");
                    descIndexColMap.put(tableName + "." + columnName, colName);
                }
                return null;
            });

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT I.INDEX_NAME, T.TABLE_NAME, T.COLUMN_NAME, I.UNIQUENESS, T.DESCEND ");
        sql.append("  FROM USER_IND_COLUMNS T INNER JOIN USER_INDEXES I ON T.INDEX_NAME = I.INDEX_NAME AND T.TABLE_NAME = I.TABLE_NAME");
        // Skips recycle-bin tables, whose names start with BIN$.
        sql.append(" WHERE T.TABLE_NAME NOT LIKE 'BIN$%' ");
        // The sort is by column position only, so rows of different indexes interleave, but each
        // index still receives its columns in position order; the name lookup below regroups them.
        sql.append(" ORDER BY T.COLUMN_POSITION");

        Map<String, List<Index>> idxMap = new LinkedHashMap<String, List<Index>>(100);

        executeDB(ctx,
            sql.toString(), null,
            (ResultSet rs) -> {
                while (rs.next()) {
                    String tableName = rs.getString("TABLE_NAME").toUpperCase();
                    String indexName = rs.getString("INDEX_NAME").toUpperCase();
                    String columnName = rs.getString("COLUMN_NAME").toUpperCase();
                    String uniqueness = rs.getString("UNIQUENESS");

                    // primaryKeyMap is null only when called from queryAllIndex. Otherwise an
                    // index whose name equals the table's primary-key constraint name is skipped.
                    if (primaryKeyMap != null) {
                        PrimaryKey pk = primaryKeyMap.get(tableName);
                        if (pk != null && indexName.equalsIgnoreCase(pk.getNumber()))
                            continue;
                    }

                    List<Index> idxList = idxMap.get(tableName);
                    if (idxList == null) {
                        idxList = new ArrayList<Index>(3);
                        idxMap.put(tableName, idxList);
                    }

                    // Index names are matched case-insensitively within the table's list. The
                    // first row seen for an index sets its uniqueness.
                    Index index = null;
                    for (Index idx : idxList) {
                        if (idx.getNumber().equalsIgnoreCase(indexName)) {
                            index = idx;
                            break;
                        }
                    }
                    if (index == null) {
                        index = new Index(indexName);
                        if ("UNIQUE".equals(uniqueness)) {
                            index.setUnique(true);
                        }
                        idxList.add(index);
                    }

                    // A column found in the descending map is added under its source name with the
                    // flag false; every other column is added under its own name with true.
                    String colName = descIndexColMap.get(tableName + "." + columnName);
                    if (colName != null)
                        index.addColumn(colName, false);
                    else
                        index.addColumn(columnName, true);
                }
                return null;
            });
        return idxMap;
    }

    /**
     * Maps each upper-cased table name to its primary key, using the constraint name as the key's
     * number, which the index query compares against index names. Rows are sorted by constraint
     * and then POSITION, so key columns are added in order. Returns an empty map when there are no
     * primary keys.
     */
    @Nullable
    private Map<String, PrimaryKey> innerQueryAllPrimaryKey(CommandContext ctx) throws Exception {
        String sql = "SELECT A.TABLE_NAME,A.CONSTRAINT_NAME,A.COLUMN_NAME FROM USER_CONS_COLUMNS A INNER JOIN USER_CONSTRAINTS B ON A.CONSTRAINT_NAME = B.CONSTRAINT_NAME AND B.CONSTRAINT_TYPE = 'P' ORDER BY A.CONSTRAINT_NAME, A.POSITION ";
        Map<String, PrimaryKey> pkMap = new LinkedHashMap<String, PrimaryKey>(100);

        executeDB(ctx,
            sql, null,
            (ResultSet rs) -> {
                while (rs.next()) {
                    String tableName = rs.getString("TABLE_NAME").toUpperCase();
                    String constraintName = rs.getString("CONSTRAINT_NAME").toUpperCase();
                    String columnName = rs.getString("COLUMN_NAME").toUpperCase();

                    PrimaryKey pk = pkMap.get(tableName);
                    if (pk == null) {
                        pk = new PrimaryKey(constraintName);
                        pkMap.put(tableName, pk);
                    }
                    pk.addCol(columnName);
                }
                return null;
            });
        return pkMap;

    }

    @NotNull
    private Column createColumn(ResultSet rs) throws SQLException {
        String dataDefault = rs.getString("DATA_DEFAULT");

        String columnName = rs.getString("COLUMN_NAME").toUpperCase();
        String dataType = rs.getString("DATA_TYPE");
        int dataLength = parseIntNullAsZero(rs.getString("DATA_LENGTH"));//字节长度
        int charLength = parseIntNullAsZero(rs.getString("CHAR_LENGTH"));//字符长度（中文算1个）
        int dataPrecision = parseIntNullAsZero(rs.getString("DATA_PRECISION"));//如果精度未定义，则为空
        int dataScale = parseIntNullAsZero(rs.getString("DATA_SCALE"));//如果未定义小数位数，则为空
        // Only 'Y' marks a column nullable; 'N', null or any other value gives false.
        boolean nullable = "Y".equals(rs.getString("NULLABLE"));
        String comments = rs.getString("COMMENTS");

        Column column = new Column(columnName);
        convertDataType(column, dataType, dataLength, charLength, dataPrecision, dataScale);
        // Precision and scale are stored as read even when the type became an integer type, e.g.
        // NUMBER(10,0) yields INT with precision 10 and scale 0.
        column.setPrecision(dataPrecision);
        column.setScale(dataScale);
        column.setAllowNull(nullable);

        //缺省值解析，trim掉\n\t\s之类的字符
        if (dataDefault != null) {
            dataDefault = dataDefault.trim();
        }
        // Trimming first lets exact matches such as SYSDATE succeed when the stored default
        // carries trailing whitespace.
        convertDefault(column, dataDefault);
        column.setComment(comments);
        return column;
    }

    /**
     * Matches the dictionary type name case-insensitively and picks a type name and a length. Any
     * type not listed throws IllegalArgumentException naming the type, which aborts the whole
     * table query. For NUMBER with scale 0, precision picks the type: 10 gives INT with length 4,
     * 5 gives SMALLINT with 2, and 19 gives BIGINT with 8. Any other precision, e.g. 12, gives
     * DECIMAL with DATA_LENGTH as its length.
     */
    private void convertDataType(Column column, String dataType, int dataLength, int charLength, int dataPrecision, int dataScale) {
        String ksqlType;
        // Byte length is the default. Character types switch to CHAR_LENGTH, so a column declared
        // as 20 characters keeps length 20 even when DATA_LENGTH counts more bytes.
        int length = dataLength;
        if (dataType.equalsIgnoreCase("NUMBER")) {
            if (dataScale == 0) {
                if (dataPrecision == 10) {
                    ksqlType = "INT";
                    length = 4;
                } else if (dataPrecision == 5) {
                    ksqlType = "SMALLINT";
                    length = 2;
                } else if (dataPrecision == 19) {
                    ksqlType = "BIGINT";
                    length = 8;
                } else {
                    ksqlType = "DECIMAL";
                }
            } else {
                ksqlType = "DECIMAL";
            }
        } else if (dataType.equalsIgnoreCase("CHAR")) {
            ksqlType = "CHAR";
            length = charLength;
        } else if (dataType.equalsIgnoreCase("NCHAR")) {
            if (ignoreUnicode) {
                ksqlType = "CHAR";
            } else {
                ksqlType = "NCHAR";
            }
            length = charLength;
        } else if (dataType.equalsIgnoreCase("VARCHAR2") || dataType.equalsIgnoreCase("VARCHAR")) {
            ksqlType = "VARCHAR";
            length = charLength;
        } else if (dataType.equalsIgnoreCase("NVARCHAR2") || dataType.equalsIgnoreCase("NVARCHAR")) {
            if (ignoreUnicode) {
                ksqlType = "VARCHAR";
            } else {
                ksqlType = "NVARCHAR";
            }
            length = charLength;
        } else if (dataType.equalsIgnoreCase("NCLOB")) {
            // NCLOB, BLOB, CLOB, TIMESTAMP and DATE keep DATA_LENGTH as their length. TIMESTAMP
            // and DATE both become DATETIME.
            if (ignoreUnicode) {
                ksqlType = "CLOB";
            } else {
                ksqlType = "NCLOB";
            }
        } else if (dataType.equalsIgnoreCase("BLOB")) {
            ksqlType = "BLOB";
        } else if (dataType.equalsIgnoreCase("CLOB")) {
            ksqlType = "CLOB";
        } else if (dataType.matches("(?i)TIMESTAMP(\\(\\d\\))?") || dataType.equalsIgnoreCase("DATE")) {
            ksqlType = "DATETIME";
        } else {
            throw new IllegalArgumentException("datatype : " + dataType);
        }
        // The chosen name must match a DataType constant exactly.
        column.setDataType(DataType.valueOf(ksqlType));
        column.setLength(length);
    }

    /**
     * SYSDATE becomes getdate(), and NULL, null or a missing default becomes null. A TO_DATE call
     * keeps only its first literal, and any other value passes through unchanged.
     */
    private void convertDefault(Column column, String dataDefault) {
        if ("SYSDATE".equals(dataDefault)) {
            dataDefault = "getdate()";
        } else if ("NULL".equals(dataDefault) || "null".equals(dataDefault) || dataDefault == null) {
            dataDefault = null;
        } else if (dataDefault.startsWith("TO_DATE('")) {
            // Example: TO_DATE('d','fmt') loses its prefix to give 'd','fmt'), the split on the
            // comma keeps 'd', and removing the quotes leaves d.
            dataDefault = dataDefault.replace("TO_DATE(", "").split(",")[0];
            dataDefault = dataDefault.replace("'", "");
        }
        column.setDefaultValue(dataDefault);
    }
}
