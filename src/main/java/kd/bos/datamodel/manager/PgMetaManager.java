/*
 * Reads the catalog of PostgreSQL's current schema and builds Table objects with their columns,
 * primary key and indexes. queryAllTables runs one column query and groups its rows by upper-cased
 * table name. It then calls innerQueryAllIndex, which groups index rows the same way, and joins
 * the two maps on that name. createColumn turns each column row into a Column, using
 * convertDataType for the type and convertDefault for the default expression. Result-set handlers
 * run inside executeDB and push any exception out through rethrow.
 */
package kd.bos.datamodel.manager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.PDMObject;
import kd.bos.datamodel.pdm.model.PrimaryKey;
import kd.bos.datamodel.pdm.model.Table;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

class PgMetaManager extends DBMetaManager {

    /**
     * Returns tables in the order the query lists them, each with its columns in ordinal order and
     * any primary key and indexes found for its name; an unknown column type aborts the whole
     * call.
     */
    @Override
    public Collection<Table> queryAllTables(CommandContext ctx) throws Exception {
        StringBuilder sql = new StringBuilder();
        // typname from pg_type is selected instead of information_schema's data_type, so
        // convertDataType sees short names such as int4, bpchar or varchar.
        sql.append("  select s.table_name,s.column_name,t.typname as data_type ,s.character_maximum_length,s.numeric_precision,s.numeric_scale,s.is_nullable,s.column_default,s.ordinal_position ");
        sql.append(" ,col_description(c.oid, ordinal_position) as column_comment ");
        // The joins to pg_namespace and pg_tables keep only ordinary tables of current_schema(),
        // so views yield no columns.
        sql.append(" from information_schema.columns s inner join pg_class c on s.table_name = c.relname inner join pg_namespace d on c.relnamespace = d.oid and d.nspname = current_schema() ");
        sql.append(" inner join pg_attribute a on c.oid = a.attrelid and s.ordinal_position = a.attnum inner join pg_tables b on c.relname = b.tablename and schemaname = current_schema() ");
        sql.append(" inner join pg_type t on a.atttypid = t.oid ");
        sql.append(" where  table_schema = current_schema()  ");
        // Sorting by table, then ordinal position, lets each table's columns be appended in
        // definition order as rows stream in.
        sql.append(" order by s.table_name, s.ordinal_position ");

        List<Table> tableList = new ArrayList<>(100);
        // LinkedHashMap keeps first-seen table order, which the returned list follows.
        final Map<String, List<Column>> tabColListMap = new LinkedHashMap<>(16);
        executeDB(ctx, sql.toString(), null, rs -> {
            try {
                while (rs.next()) {
                    // Upper-casing here and in innerQueryAllIndex is what lets the two maps be
                    // matched by key below.
                    String tabName = rs.getString("table_name").toUpperCase();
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
            // A table with no index rows gets neither a primary key nor indexes.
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

    private Collection<Column> queryColumns(CommandContext ctx, String table) throws Exception {
        return null;
    }

    private Collection<PrimaryKey> queryAllPrimaryKey(CommandContext ctx) throws Exception {
        Map<String, List<PDMObject>> indexes = innerQueryAllIndex(ctx);
        List<PrimaryKey> indexList = new ArrayList<>(100);
        for (List<PDMObject> l : indexes.values()) {
            for (PDMObject obj : l) {
                if (obj instanceof PrimaryKey)
                    indexList.add((PrimaryKey) obj);
            }
        }
        return indexList;
    }

    private Collection<Index> queryAllIndex(CommandContext ctx) throws Exception {
        Map<String, List<PDMObject>> indexes = innerQueryAllIndex(ctx);
        List<Index> indexList = new ArrayList<>(100);
        for (List<PDMObject> l : indexes.values()) {
            for (PDMObject obj : l) {
                if (obj instanceof Index)
                    indexList.add((Index) obj);
            }
        }
        return indexList;
    }

    /**
     * Maps upper-cased table name to that table's PrimaryKey and Index objects, built from one
     * result row per indexed column.
     */
    private Map<String, List<PDMObject>> innerQueryAllIndex(CommandContext ctx) throws Exception {
        //获取所有索引信息
        StringBuilder sql = new StringBuilder();
        sql.append(" select a.tablename tabname, a.relname idxname, a.indisprimary, a.indisunique, a.indisclustered, b.attname ");
        // unnest(i.indkey) expands each index into one row per key column number, and
        // generate_subscripts gives each its place in the key; the joins keep only indexes of
        // current_schema() tables.
        sql.append(" from (select i.indrelid, d.tablename, ic.relname, i.indexrelid, i.indisprimary, i.indisunique, i.indisclustered, unnest(i.indkey) colid, generate_subscripts(i.indkey, 1) colpos from pg_index i ");
        sql.append("         inner join pg_class c on i.indrelid = c.oid inner join pg_tables d on c.relname = d.tablename and schemaname = current_schema() ");
        sql.append("         inner join pg_class ic on ic.oid = i.indexrelid inner join pg_namespace e on ic.relnamespace = e.oid and nspname = current_schema() ");
        sql.append(" ) a ");
        // Key entries with no matching pg_attribute row, such as the zero PostgreSQL stores for
        // expression columns, produce no row, so those columns are absent from the index.
        sql.append(" inner join pg_attribute b on b.attrelid = a.indrelid and b.attnum = a.colid ");
        // Sorting by that place adds each index's columns in key order, whatever join the planner picks.
        sql.append(" order by a.colpos ");

        Map<String, List<PDMObject>> idxMap = new LinkedHashMap<>(100);
        executeDB(ctx, sql.toString(), null, rs -> {
            try {
                while (rs.next()) {
                    String table_name = rs.getString("tabname").toUpperCase();
                    String indexName = rs.getString("idxname").toUpperCase();
                    String column_name = rs.getString("attname").toUpperCase();
                    boolean indisunique = rs.getBoolean("indisunique");
                    boolean indisclustered = rs.getBoolean("indisclustered");
                    boolean indisprimary = rs.getBoolean("indisprimary");
                    List<PDMObject> idxList = idxMap.get(table_name);
                    if (idxList == null) {
                        idxList = new ArrayList<>(3);
                        idxMap.put(table_name, idxList);
                    }
                    PDMObject obj = null;
                    // Rows of one index are merged by a case-insensitive name match within the
                    // table's list; e.g. idx_a on columns a and b arrives as two rows and yields
                    // one Index with two columns.
                    for (PDMObject idx : idxList) {
                        if (idx.getNumber().equalsIgnoreCase(indexName)) {
                            obj = idx;
                            break;
                        }
                    }
                    // The first row seen for an index decides whether it becomes a PrimaryKey or
                    // an Index.
                    if (obj == null) {
                        if (indisprimary) {
                            obj = new PrimaryKey(indexName);
                        } else {
                            obj = new Index(indexName);
                        }
                        idxList.add(obj);
                    }
                    if (indisprimary) {
                        ((PrimaryKey) obj).addCol(column_name);
                        if (indisclustered)
                            ((PrimaryKey) obj).setCluster(true);
                    } else {
                        ((Index)obj).addColumn(column_name, true);
                        if (indisunique)
                            ((Index)obj).setUnique(true);
                        if (indisclustered)
                            ((Index)obj).setCluster(true);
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
        String column_name = rs.getString("column_name").toUpperCase();
        String dataType = rs.getString("data_type");
        int data_length = parseIntNullAsZero(rs.getString("character_maximum_length"));
        int data_precision = parseIntNullAsZero(rs.getString("numeric_precision"));
        int data_scale = parseIntNullAsZero(rs.getString("numeric_scale"));
        // information_schema reports nullability as YES or NO, so anything but YES means NOT NULL.
        boolean nullable = "YES".equals(rs.getString("is_nullable"));
        String data_default = rs.getString("column_default");
        data_default = convertDefault(data_default);
        String column_comment = rs.getString("column_comment");

        Column column = new Column(column_name);
        convertDataType(column, dataType, data_length, data_precision, data_scale);
        column.setAllowNull(nullable);
        column.setDefaultValue(data_default);
        column.setComment(column_comment);
        return column;
    }

    /**
     * Strips PostgreSQL type casts from a default. LOCALTIMESTAMP becomes getdate(); '-1'::integer
     * becomes -1; otherwise everything from the first :: on is dropped, so 'abc'::character
     * varying becomes 'abc' with its quotes, and 0 is unchanged. A cast inside a call, as in
     * nextval('t_fid_seq'::regclass), is kept, since dropping from there would leave the call
     * open. Null stays null.
     */
    private String convertDefault(String data_default) {
        if ("LOCALTIMESTAMP".equals(data_default)) {
            return "getdate()";
        }
        if (data_default != null) {
            // Only quoted minus-and-digits matches: '-5'::bigint matches, while '5'::bigint and
            // '-1.5'::numeric fall through to the split.
            Pattern pattern = Pattern.compile("'(-\\d+)'::(\\w+)");
            Matcher matcher = pattern.matcher(data_default);
            if(matcher.find()) {
                String value = matcher.group(1);
                String type = matcher.group(2);
                switch (type.toLowerCase()) {
                    case "integer":
                    case "smallint":
                    case "bigint":
                    case "numeric":
                        data_default = value.replace("'", "");
                        break;
                    default:
                        // For other cast types, e.g. '-1'::character varying, the quoted text
                        // before :: is kept.
                        data_default = data_default.split("::")[0];
                }
            } else {
                String value = data_default.split("::")[0];
                if (StringUtils.countMatches(value, "(") == StringUtils.countMatches(value, ")"))
                    data_default = value;
            }
        }
        return data_default;
    }

    /**
     * Maps a typname onto a DataType name and sets type, length, precision and scale. int4 gives
     * INT, length 4, precision 10; character and large-object types keep data_length with zero
     * precision; only numeric and decimal carry source precision and scale, e.g. numeric(18,2)
     * gives DECIMAL 18,2.
     */
    private void convertDataType(Column column, String dataType, int data_length, int data_precision, int data_scale) {
        String ksqlType;
        int length = data_length;
        int dataPrecision = 0, dataScale = 0;
        if (dataType.equalsIgnoreCase("SMALLINT") || dataType.equalsIgnoreCase("INT2")) {
            ksqlType = "SMALLINT";
            length = 2;
            dataPrecision = 5;
        } else if (dataType.equalsIgnoreCase("INTEGER") || dataType.equalsIgnoreCase("INT4")) {
            ksqlType = "INT";
            length = 4;
            dataPrecision = 10;
        } else if (dataType.equalsIgnoreCase("BIGINT") || dataType.equalsIgnoreCase("INT8")) {
            ksqlType = "BIGINT";
            length = 8;
            dataPrecision = 19;
        } else if (dataType.equalsIgnoreCase("CHAR") || dataType.equalsIgnoreCase("BPCHAR")) {
            ksqlType = "CHAR";
        } else if (dataType.equalsIgnoreCase("CHARACTER")) {
            ksqlType = "CHAR";
        } else if (dataType.equalsIgnoreCase("CHARACTER VARYING") || dataType.equalsIgnoreCase("VARCHAR")) {
            ksqlType = "VARCHAR";
        } else if (dataType.equalsIgnoreCase("TEXT")) {
            ksqlType = "CLOB";
        } else if (dataType.equalsIgnoreCase("CITEXT")) {
            ksqlType = "CLOB";
        } else if (dataType.equalsIgnoreCase("BYTEA")) {
            ksqlType = "BLOB";
        } else if (dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP")) {
            ksqlType = "DATETIME";
        } else if (dataType.equalsIgnoreCase("NUMERIC") || dataType.equalsIgnoreCase("DECIMAL")) {
            ksqlType = "DECIMAL";
            dataPrecision = data_precision;
            dataScale = data_scale;
        } else if (dataType.equalsIgnoreCase("TSVECTOR")) {
            ksqlType = "CLOB";
        } else
            throw new IllegalArgumentException("datatype : " + dataType);

        // valueOf needs ksqlType to equal a DataType constant name exactly.
        column.setDataType(DataType.valueOf(ksqlType));
        column.setLength(length);
        column.setPrecision(dataPrecision);
        column.setScale(dataScale);
    }

    // Lets checked exceptions from the result-set handlers pass through unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked, so the same exception object is thrown without wrapping; the
        // RuntimeException return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }

}
