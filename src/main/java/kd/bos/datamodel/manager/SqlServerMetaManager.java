/*
 * Reads SQL Server's system catalog and builds Table objects with columns, primary key and
 * indexes. queryAllTables groups column rows by upper-cased table name, innerQueryAllIndex groups
 * index rows the same way, and the two maps are joined on that key. createColumn maps each row
 * through convertDataType, which mostly keeps SQL Server type names as DataType names. It then
 * calls convertDefault, which peels off the parentheses SQL Server stores around default
 * expressions.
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
import kd.bos.datamodel.pdm.model.PDMObject;
import kd.bos.datamodel.pdm.model.PrimaryKey;
import kd.bos.datamodel.pdm.model.Table;

import org.jetbrains.annotations.NotNull;

class SqlServerMetaManager extends DBMetaManager {
    /**
     * Returns user tables in first-seen order, each with columns in column_id order and any
     * primary key and indexes found for its name; an unknown column type aborts the call.
     */
    @Override
    public Collection<Table> queryAllTables(CommandContext ctx) throws Exception {
        StringBuilder sql = new StringBuilder();
        // DATA_LENGTH is max_length in bytes, while COLUMNPROPERTY PRECISION gives digits or
        // characters; convertDataType relies on the latter for the N types.
        sql.append(" SELECT d.name TABLE_NAME, a.name COLUMN_NAME,b.name DATA_TYPE,a.max_length DATA_LENGTH, COLUMNPROPERTY(a.object_id,a.name,'PRECISION') DATA_PRECISION, ");
        sql.append(" COLUMNPROPERTY(a.object_id,a.name,'SCALE') DATA_SCALE, a.is_nullable NULLABLE,e.text DATA_DEFAULT, ");
        sql.append(" g.value COLUMN_COMMENT,a.column_id COLUMN_ID ");
        sql.append(" FROM sys.columns a LEFT JOIN sys.types b ON a.user_type_id = b.user_type_id ");
        // d.type = 'U' keeps only user tables; syscomments supplies the default's text and
        // extended_properties with class 1 the column description.
        sql.append(" INNER JOIN sys.objects d ON a.object_id = d.object_id AND d.type = 'U' ");
        sql.append(" LEFT JOIN syscomments e ON a.default_object_id =e.id ");
        sql.append(" LEFT JOIN sys.extended_properties g ON a.object_id = g.major_id AND g.class='1' AND a.column_id = g.minor_id ");
        // Names starting with BIN$ are excluded here and in the index query, so neither map holds
        // them.
        sql.append(" WHERE d.name NOT LIKE 'BIN$%' ");
        // Ordering by object_id then column_id keeps each table's rows together and its columns in
        // definition order.
        sql.append(" ORDER BY a.object_id ,a.column_id ");

        List<Table> tableList = new ArrayList<>(100);
        final Map<String, List<Column>> tabColListMap = new LinkedHashMap<>(16);
        executeDB(ctx, sql.toString(), null, rs -> {
            try {
                while (rs.next()) {
                    // Upper-cased so the key matches the one innerQueryAllIndex uses.
                    String tabName = rs.getString("TABLE_NAME").toUpperCase();
                    boolean isIgnore = isIgnoreTable(tabName);
                    if (!isIgnore) {
                        List<Column> cols = tabColListMap.get(tabName);
                        if (cols == null) {
                            cols = new ArrayList<>(50);
                            tabColListMap.put(tabName, cols);
                        }
                        cols.add(createColumn(rs));
                    }
                }
                return null;
            } catch (Throwable e) {
                // Checked exceptions such as SQLException leave the lambda unwrapped.
                throw rethrow(e);
            }
        });

        Map<String, List<PDMObject>> indexMap = innerQueryAllIndex(ctx);

        for (Map.Entry<String, List<Column>> entry : tabColListMap.entrySet()) {
            String tabName = entry.getKey();
            Table table = new Table(tabName);
            for (Column col : entry.getValue()) {
                table.addColumn(col);
            }
            // Tables with no index rows are returned without a primary key or indexes.
            List<PDMObject> objectList = indexMap.get(tabName);
            if (objectList != null) {
                for (PDMObject obj : objectList) {
                    if (obj instanceof PrimaryKey) {
                        table.setPrimaryKey((PrimaryKey) obj);
                    } else {
                        table.addIndex((Index) obj);
                    }
                }
            }
            tableList.add(table);
        }
        return tableList;
    }

    /**
     * Maps upper-cased table name to that table's PrimaryKey and Index objects, one result row per
     * key column; included columns are left out.
     */
    private Map<String, List<PDMObject>> innerQueryAllIndex(CommandContext ctx) throws Exception {
        //获取所有索引信息
        StringBuilder sql = new StringBuilder();
        // In sys.indexes a type of 1 means clustered; is_descending_key gives each column's sort
        // direction.
        sql.append("SELECT i.name AS index_name, t.name AS table_name, c.name AS column_name,i.is_unique,i.is_primary_key,i.type,ic.is_descending_key descend ");
        sql.append("FROM sys.indexes i ");
        sql.append("INNER JOIN sys.index_columns ic ON i.object_id = ic.object_id AND i.index_id = ic.index_id AND ic.is_included_column = '0' ");
        sql.append("INNER JOIN sys.columns c ON ic.object_id = c.object_id AND ic.column_id = c.column_id ");
        sql.append("INNER JOIN sys.tables t ON i.object_id = t.object_id ");
        sql.append(" WHERE t.name NOT LIKE 'BIN$%' ");
        // Within an index, columns arrive in index_column_id order and are added in key order;
        // index_id repeats across tables, but grouping by table name below keeps them apart.
        sql.append(" ORDER BY i.index_id, ic.index_column_id");

        Map<String, List<PDMObject>> idxMap = new LinkedHashMap<>(100);
        executeDB(ctx, sql.toString(), null, rs -> {
            try {
                while (rs.next()) {
                    String indexName = rs.getString("index_name").toUpperCase();
                    String table_name = rs.getString("table_name").toUpperCase();
                    String column_name = rs.getString("column_name").toUpperCase();
                    boolean isUnique = rs.getBoolean("is_unique");
                    boolean isPrimary = rs.getBoolean("is_primary_key");
                    int clusteredType = rs.getInt("type");
                    boolean isDesc = rs.getBoolean("descend");
                    List<PDMObject> idxList = idxMap.get(table_name);
                    if (idxList == null) {
                        idxList = new ArrayList<>(3);
                        idxMap.put(table_name, idxList);
                    }
                    PDMObject obj = null;
                    // A name match within one table's list merges all rows of an index into one
                    // object; e.g. a two-column key PK_T arrives as two rows and yields one
                    // PrimaryKey with two columns.
                    for (PDMObject idx : idxList) {
                        if (idx.getNumber().equalsIgnoreCase(indexName)) {
                            obj = idx;
                            break;
                        }
                    }
                    // Unique and clustered flags are read only from the first row of each index,
                    // as they are the same on all its rows.
                    if (obj == null) {
                        if (isPrimary) {
                            obj = new PrimaryKey(indexName);
                            if (clusteredType == 1)
                                ((PrimaryKey) obj).setCluster(true);
                        } else {
                            obj = new Index(indexName);
                            if (isUnique)
                                ((Index) obj).setUnique(true);
                            if (clusteredType == 1)
                                ((Index) obj).setCluster(true);
                        }
                        idxList.add(obj);
                    }
                    if (isPrimary) {
                        ((PrimaryKey) obj).addCol(column_name);
                    } else {
                        // Descending key columns pass false, the rest true; primary key columns
                        // carry no direction.
                        if (isDesc)
                            ((Index) obj).addColumn(column_name, false);
                        else
                            ((Index) obj).addColumn(column_name, true);
                    }
                }
                return null;
            } catch (Throwable e) {
                throw rethrow(e);
            }
        });
        return idxMap;
    }

    @NotNull
    private Column createColumn(ResultSet rs) throws SQLException {
        String column_name = rs.getString("COLUMN_NAME").toUpperCase();
        String data_type = rs.getString("DATA_TYPE");
        int data_length = parseIntNullAsZero(rs.getString("DATA_LENGTH"));
        int data_precision = parseIntNullAsZero(rs.getString("DATA_PRECISION"));
        int data_scale = parseIntNullAsZero(rs.getString("DATA_SCALE"));
        boolean nullable = rs.getBoolean("NULLABLE");
        String data_default = rs.getString("DATA_DEFAULT");
        String comments = rs.getString("COLUMN_COMMENT");
        Column column = new Column(column_name);
        convertDataType(column, data_type, data_length, data_precision, data_scale);
        column.setPrecision(data_precision);
        column.setScale(data_scale);
        column.setAllowNull(nullable);
        if (data_default == null) {
            column.setDefaultValue(null);
        } else {
            convertDefault(column, data_default.trim());
        }
        column.setComment(comments);
        return column;
    }

    /**
     * Upper-cases the type name and uses it as the DataType name unless a case renames it. NCHAR
     * and NVARCHAR take length from precision because max_length counts two bytes per character:
     * nvarchar(50) has max_length 100 and precision 50, giving length 50. Any other name, such as
     * date or bit, throws.
     */
    private void convertDataType(Column column, String dataType, int data_length, int dataPrecision, int dataScale) {
        String ksqlType;
        int length = data_length;

        ksqlType = dataType.toUpperCase();
        switch (ksqlType) {
            case "NCHAR":
            case "NVARCHAR":
                length = dataPrecision;
                break;
            case "CHAR":
            case "VARCHAR":
            case "SMALLINT":
            case "INT":
            case "BIGINT":
            case "DECIMAL":
            case "DATETIME":
                break;
            case "NTEXT":
                ksqlType = "NCLOB";
                break;
            case "TEXT":
                ksqlType = "CLOB";
                break;
            case "IMAGE":
                ksqlType = "BLOB";
                break;
            case "DATETIME2":
                ksqlType = "DATETIME";
                break;
            default:
                throw new IllegalArgumentException("datatype : " + dataType);
        }
        column.setDataType(DataType.valueOf(ksqlType));
        column.setLength(length);
    }

    /**
     * Strips the parentheses SQL Server wraps around defaults. One outer pair goes whenever
     * present; integer and decimal columns lose a second pair and a trailing dot. So ((0)) on an
     * int gives 0, ((1.)) on a decimal gives 1, (getdate()) gives getdate(), and ('') on a varchar
     * gives ''.
     */
    private void convertDefault(Column column, String data_default) {
        // A whitespace-only default, trimmed by createColumn, ends here as an empty string.
        if (data_default.length() == 0) {
            column.setDefaultValue("");
            return;
        }
        char firstChar = data_default.charAt(0);
        int endIdx = data_default.lastIndexOf(")");
        // endIdx > 1 leaves a bare () as it is.
        if (firstChar == '(' && endIdx > 1)
            data_default = data_default.substring(1, endIdx);

        // Other types keep the once-stripped text; for datetime every single quote is also
        // removed, so a quoted literal loses its quotes.
        if (!column.getDataType().isIntegerType() && column.getDataType() != DataType.DECIMAL) {
            if (column.getDataType() == DataType.DATETIME) {
                data_default = data_default.replace("'", "");
            }
        } else {
            // Integer and decimal defaults carry a second pair; text without one is left as is.
            char first2Char = data_default.charAt(0);
            int end2Idx = data_default.lastIndexOf(")");
            if (first2Char == '(' && end2Idx > 1)
                data_default = data_default.substring(1, end2Idx);
            if (data_default.endsWith("."))
                data_default = data_default.substring(0, data_default.length() - 1);
        }

        column.setDefaultValue(data_default);
    }

    // Lets checked exceptions from the result-set handlers pass through unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast rethrows the same exception object; the return type only lets callers
        // write throw rethrow(e).
        throw (T) thrown;
    }

}
