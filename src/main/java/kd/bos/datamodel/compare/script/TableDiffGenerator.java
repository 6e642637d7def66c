/*
 * Turns schema differences between a source (baseline) database and a target database into SQL
 * text that brings the target in line with the source. generateDiffScript walks each difference,
 * finds whether it concerns a Table, Column, Index or PrimaryKey, and passes it to a per-kind
 * helper that picks an add, drop or modify generator from the difference type. ADD differences
 * read the source object, DROP differences read the target object, and MODIFY differences read
 * both. The results are grouped into ordered lists per table, and in-place changes are written as
 * calls to p_AlterColumn, p_DropIdx and p_AlterPK.
 */
package kd.bos.datamodel.compare.script;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.datamodel.compare.IDiffGenerator;
import kd.bos.datamodel.compare.SqlObjectDifference;
import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.PrimaryKey;
import kd.bos.datamodel.pdm.model.Table;

/**
 * 表结构差异sql脚本生成
 */
public class TableDiffGenerator implements IDiffGenerator {

    public TableDiffGenerator(TableDiffConfig tableDiffConfig) {

    }

    @Override
    public Map<String, List<String>> generateDiffScript(Map<String, List<SqlObjectDifference>> differenceMap) {
        // Maps a table key to that table's statements in input order; several differences on one
        // table all add to the same list.
        Map<String, List<String>> diffScriptsMap = new HashMap<>(16);
        for (Map.Entry<String, List<SqlObjectDifference>> entry : differenceMap.entrySet()) {
            // Only Table differences are filed under this map key; column, index and primary key
            // differences are filed under the number of the table that owns their object.
            String tableName = entry.getKey();
            for (SqlObjectDifference sqlObjectDifference : entry.getValue()) {
                // Both sides are tested because a difference may carry its object on only one
                // side; the kinds are tried in the order Table, Column, Index, PrimaryKey, and a
                // difference matching none is skipped.
                if (sqlObjectDifference.getSourceObject() instanceof Table
                        || sqlObjectDifference.getTargetObject() instanceof Table) {
                    List<String> sqlList = diffScriptsMap.computeIfAbsent(tableName,
                    k -> new ArrayList<>(10));
                    // Table scripts are added without a blank check, unlike the other kinds.
                    sqlList.addAll(tableDiffScript(sqlObjectDifference));
                } else if (sqlObjectDifference.getSourceObject() instanceof Column
                        || sqlObjectDifference.getTargetObject() instanceof Column) {
                    Column col;
                    // The source object is used when present, otherwise the target; only its
                    // owning table number is read here, to pick the output list.
                    if (sqlObjectDifference.getSourceObject() != null) {
                        col = (Column) sqlObjectDifference.getSourceObject();
                    } else {
                        col = (Column) sqlObjectDifference.getTargetObject();
                    }
                    String tableNumber = col.getTable().getNumber();
                    List<String> diffScripts = diffScriptsMap.computeIfAbsent(tableNumber,
                    k -> new ArrayList<>(10));
                    String sql = columnDiffScript(sqlObjectDifference);
                    // Blank results are dropped, for example an unchanged column that yields
                    // "0000" or an unhandled difference type, so no empty statements are emitted.
                    if (StringUtils.isNotBlank(sql)) {
                        diffScripts.add(sql);
                    }
                } else if (sqlObjectDifference.getSourceObject() instanceof Index
                        || sqlObjectDifference.getTargetObject() instanceof Index) {
                    Index index;
                    if (sqlObjectDifference.getSourceObject() != null) {
                        index = (Index) sqlObjectDifference.getSourceObject();
                    } else {
                        index = (Index) sqlObjectDifference.getTargetObject();
                    }
                    String tableNumber = index.getTable().getNumber();
                    List<String> diffScripts = diffScriptsMap.computeIfAbsent(tableNumber,
                    k -> new ArrayList<>(10));
                    String sql = indexDiffScript(sqlObjectDifference);
                    if (StringUtils.isNotBlank(sql)) {
                        diffScripts.add(sql);
                    }
                } else if (sqlObjectDifference.getSourceObject() instanceof PrimaryKey
                        || sqlObjectDifference.getTargetObject() instanceof PrimaryKey) {
                    PrimaryKey primaryKey;
                    if (sqlObjectDifference.getSourceObject() != null) {
                        primaryKey = (PrimaryKey) sqlObjectDifference.getSourceObject();
                    } else {
                        primaryKey = (PrimaryKey) sqlObjectDifference.getTargetObject();
                    }
                    // Same pattern as columns and indexes: source first, else target, and the list
                    // is keyed by the owning table number.
                    String tableNumber = primaryKey.getTable().getNumber();
                    List<String> diffScripts = diffScriptsMap.computeIfAbsent(tableNumber,
                    k -> new ArrayList<>(10));
                    String sql = primaryKeyDiffScript(sqlObjectDifference);
                    if (StringUtils.isNotBlank(sql)) {
                        diffScripts.add(sql);
                    }
                }
            }
        }
        // The list is created before the blank check, so a table whose every script was blank
        // still appears with an empty list.
        return diffScriptsMap;
    }


    /**
     * ADD gives the full create sequence built from the source table and DROP gives one drop built
     * from the target table; any other type, MODIFY included, yields an empty list, so table-level
     * changes produce no SQL here.
     */
    private List<String> tableDiffScript(SqlObjectDifference sqlObjectDifference) {
        // 目标库缺失表, 需要源库(基准库)创建表
        if (sqlObjectDifference.getType() == SqlObjectDifference.DifferenceType.ADD.getType()) {
            List<String> diffScripts = new ArrayList<>();
            diffScripts.addAll(generateAddTableScript((Table)sqlObjectDifference.getSourceObject()));
            return diffScripts;
        }
        // 目标库多出表， 需要目标库删除这个表
        if (sqlObjectDifference.getType() == SqlObjectDifference.DifferenceType.DROP.getType()) {
            List<String> diffScripts = new ArrayList<>();
            diffScripts.add(generateDropTableScript((Table)sqlObjectDifference.getTargetObject()));
            return diffScripts;
        }
        return Collections.emptyList();
    }


    private String columnDiffScript(SqlObjectDifference sqlObjectDifference) {
        // For MODIFY the target column goes first and the source second, which matches the
        // parameter order of generateModifyColumnScript.
        if (sqlObjectDifference.getType() == SqlObjectDifference.DifferenceType.ADD.getType()) {
            // 目标库的表里少此字段
            return generateAddColumnScript((Column) sqlObjectDifference.getSourceObject());
        } else if (sqlObjectDifference.getType() == SqlObjectDifference.DifferenceType.DROP.getType()) {
            // 目标库的表里多出此字段
            return generateDropColumnScript((Column) sqlObjectDifference.getTargetObject());
        } else if (sqlObjectDifference.getType() == SqlObjectDifference.DifferenceType.MODIFY.getType()) {
            // 目标库的字段和基准库的字段不一致,以基准库为准, 修改目标库的字段
            return generateModifyColumnScript(
                    (Column) sqlObjectDifference.getTargetObject(),
                    (Column) sqlObjectDifference.getSourceObject());
        }
        // Unhandled types give an empty string, which generateDiffScript discards.
        return "";
    }

    private String indexDiffScript(SqlObjectDifference sqlObjectDifference) {
        // The argument order is the same as for columns: target index first, source index second
        // for MODIFY.
        if (sqlObjectDifference.getType() == SqlObjectDifference.DifferenceType.ADD.getType()) {
            // 目标库的表里少此索引
            return generateAddIndexScript((Index) sqlObjectDifference.getSourceObject());
        } else if (sqlObjectDifference.getType() == SqlObjectDifference.DifferenceType.DROP.getType()) {
            // 目标库的表里多出此索引
            return generateDropIndexScript((Index) sqlObjectDifference.getTargetObject());
        } else if (sqlObjectDifference.getType() == SqlObjectDifference.DifferenceType.MODIFY.getType()) {
            // 目标库的索引和基准库的索引不一致,以基准库为准, 修改目标库的索引
            return generateModifyIndexScript((Index) sqlObjectDifference.getTargetObject(),
                    (Index) sqlObjectDifference.getSourceObject());
        }
        return "";
    }

    private String primaryKeyDiffScript(SqlObjectDifference sqlObjectDifference) {
        // Only DROP is handled separately; ADD, MODIFY and any other type all go to
        // generatePrimaryKeyScript, which also receives the model-side key.
        if (sqlObjectDifference.getType() == SqlObjectDifference.DifferenceType.DROP.getType()) {
            // 不一致, 多出主键, 删除目标库的主键
            return generateDropPrimaryKeyScript((PrimaryKey)sqlObjectDifference.getTargetObject());
        } else {
            // 主键不一致,以基准库为准
            return generatePrimaryKeyScript(
                    (PrimaryKey) sqlObjectDifference.getTargetObject(),
                    (PrimaryKey) sqlObjectDifference.getSourceObject(),
                    (PrimaryKey) sqlObjectDifference.getModelObject()
            );
        }
    }


    /**
     * Protected hook a subclass can override to change the statement terminator; the base returns
     * ";".
     */
    protected String getScriptDelimiter() {
        return ";";
    }

    /**
     * Protected hook for identifier quoting; the base returns the identifier unchanged.
     */
    protected String escapeIdentifier(String identifier) {
        return identifier;
    }

    /**
     * 生成增加表语句，包括表，主键，索引
     * 目标库缺失表, 需要创建目标库的表
     */
    protected List<String> generateAddTableScript(Table table) {
        // Statements are in dependency order (table, then primary key constraint, then each
        // index), because the constraint and the indexes need the table to exist first. Each
        // statement carries a block comment and a tab as its prefix.
        List<String> sqlList = new ArrayList<>(3);
        sqlList.add("/* table: target table does not exist */ \t " + createTableSql(table));
        sqlList.add("/* table: target primary key does not exist */ \t " + createConstraintSql(table));
        // Indexes that createIndexSql renders as blank are already filtered out of this list.
        List<String> indexList = createIndexesSql(table);
        for (String index : indexList) {
            sqlList.add("/* table: target index does not exist */ \t " + index);
        }
        return sqlList;

    }

    /**
     * 生成删除表语句
     * 目标库多出表, 需要删除目标库的表
     */
    protected String generateDropTableScript(Table table) {
        // The table number is upper-cased, so it must be non-null here.
        return "/* table: target database has extra table */ \t DROP TABLE " + table.getNumber().toUpperCase() + ";";
    }

    /**
     * 增加字段
     * 目标库的表空少字段, 需要在目标库的表里创建字段
     */
    protected String generateAddColumnScript(Column column) {
        StringBuilder sb = new StringBuilder();
        sb.append("/* column: target table missing field */ \t ");
        // A null table number is left as null, and StringBuilder appends it as the text "null".
        String tableNumber = column.getTable().getNumber();
        if (tableNumber != null) {
            tableNumber = tableNumber.toUpperCase();
        }
        // Builds a parenthesized ADD clause, for example "ALTER TABLE T_A ADD (FNAME NVARCHAR(50)
        // NOT NULL );".
        sb.append(" ALTER TABLE ").append(tableNumber).append(" ADD (");
        sb.append(createColumnSql(column));
        sb.append(" );");
        return sb.toString();
    }

    /**
     * 字段删除
     * 目标库字段比基准库多出, 需要删除目标表的字段
     */
    protected String generateDropColumnScript(Column column) {
        StringBuilder sb = new StringBuilder();
        sb.append("/* column: target table extra field */ \t ");
        // Both names are upper-cased, so null numbers throw a NullPointerException.
        String tableNumber = column.getTable().getNumber().toUpperCase();
        String columnNumber = column.getNumber().toUpperCase();
        sb.append(" ALTER TABLE ").append(tableNumber)
                .append(" DROP COLUMN ")
                .append(columnNumber);
        sb.append(";");
        return sb.toString();
    }

    /**
     * 字段修改, 调用存储过程修改, 例如修改字段类型、默认值
     * 目标库表的字段和基准库的字段不一致,修改目标表的字段
     */
    protected String generateModifyColumnScript(Column tarColumn, Column sourColumn) {
        // The prefix records which properties differ, followed by both columns' toString, for
        // whoever reads the script.
        StringBuilder prefixText = new StringBuilder();
        prefixText.append("/* column: field ");
        String isModify;
        // A changed data type sets all four flags to "1111" and skips the finer checks.
        if (sourColumn.getDataType() != tarColumn.getDataType()) {
            isModify = "1111";
            prefixText.append("types do not match.");
        } else {
            // The flag string is built one character at a time: the first is always 0 on this
            // path, the second marks length or precision, the third nullability and the fourth the
            // default. Example: length and default differ, so "01", then "010", then "0101", with
            // the prefix "length,default do not match.".
            isModify = "00";
            if (precisionNotEquals(sourColumn, tarColumn)) {
                isModify = "01";
                prefixText.append("length");
            }
            if (allowNullNotEquals(sourColumn, tarColumn)) {
                // A comma is added only when an earlier flag is already set.
                if (isModify.contains("1")) {
                    prefixText.append(",");
                }
                isModify += "1";
                prefixText.append("allownull");
            } else {
                isModify += "0";
            }
            if (defaultNotEquals(sourColumn, tarColumn)) {
                if (isModify.contains("1")) {
                    prefixText.append(",");
                }
                isModify += "1";
                prefixText.append("default");
            } else {
                isModify += "0";
            }
            if (isModify.contains("1")) {
                prefixText.append(" do not match.");
            }
        }
        prefixText.append("sour:").append(sourColumn.toString()).append(", target:").append(tarColumn.toString());
        prefixText.append(" */ \t ");
        // "0000" means nothing differs; the empty return is discarded by generateDiffScript.
        if ("0000".equals(isModify)) {
            return "";
        } else {
            // A missing, null or empty default is passed as the literal text NULL.
            String colDef = sourColumn.getColDefault() == null ? "NULL" : sourColumn.getColDefault().getValue();
            if (colDef == null || "".equals(colDef)) {
                colDef = "NULL";
            }
            // Single quotes are doubled because the value is placed inside a quoted literal; for
            // example a default of 'x' becomes ''x''.
            colDef = colDef.replace("'", "''");
            String isNull = sourColumn.isAllowNull() ? "NULL" : "NOT NULL";
            // p_AlterColumn gets the table number as stored, the upper-cased column name, the type
            // text, NULL or NOT NULL, the flag string and the default.
            return prefixText + " EXEC p_AlterColumn '" + sourColumn.getTable().getNumber() + "', '" + sourColumn.getNumber().toUpperCase() + "', '" + sourColumn.getDataTypeText() + "', '" + isNull + "', '" + isModify + "', '" + colDef + "';";
        }
    }


    /**
     * True when exactly one side has a default, or when both have one and equals reports them
     * unequal; no default on either side counts as equal.
     */
    protected boolean defaultNotEquals(Column newColumn, Column oldColumn) {
        if ((newColumn.getColDefault() == null && oldColumn.getColDefault() != null)
                || (newColumn.getColDefault() != null && oldColumn.getColDefault() == null)
                || (newColumn.getColDefault() != null && oldColumn.getColDefault() != null
                && !newColumn.getColDefault().equals(oldColumn.getColDefault()))) {
            return true;
        }
        return false;
    }

    protected boolean allowNullNotEquals(Column newColumn, Column oldColumn) {
        return newColumn.isAllowNull() != oldColumn.isAllowNull();
    }

    /**
     * The first argument's data type decides what is compared: char types compare length only,
     * number types compare precision and scale, and any other type never counts as different here.
     */
    protected boolean precisionNotEquals(Column newColumn, Column oldColumn) {
        if (newColumn.getDataType().isCharType()
                && newColumn.getLength() != oldColumn.getLength()) {
            return true;
        }
        if (newColumn.getDataType().isNumberType()
                && (newColumn.getPrecision() != oldColumn.getPrecision()
                || newColumn.getScale() != oldColumn.getScale())) {
            return true;
        }
        return false;
    }

    /**
     * Builds "NAME TYPE[(size)] [DEFAULT v] [NOT NULL]", which both the add-column statement and
     * the create-table statement use; for example a DECIMAL fqty with precision 23, scale 10 and
     * no nulls allowed gives "FQTY DECIMAL(23,10) NOT NULL".
     */
    String createColumnSql(Column column) {

        StringBuilder sb = new StringBuilder();
        String columnNumber = column.getNumber() == null ? null : column.getNumber().toUpperCase();
        sb.append(columnNumber).append(" ");
        // The type keyword is the enum constant's name; only DECIMAL and the four char types get a
        // size.
        sb.append(column.getDataType().name());
        switch (column.getDataType()) {
            case DECIMAL:
                sb.append("(");
                sb.append(column.getPrecision());
                sb.append(",").append(column.getScale()).append(")");
                break;
            case CHAR:
            case NCHAR:
            case VARCHAR:
            case NVARCHAR:
                sb.append("(").append(column.getLength()).append(")");
                break;
            default:
                break;
        }
        if (column.getColDefault() != null) {
            String val = column.getColDefault().getValue();
            // A blank or whitespace-only default is skipped; otherwise the value is appended as
            // is, so it must already be valid SQL text.
            if (val != null && val.trim().length() > 0) {
                sb.append(" DEFAULT ");
                sb.append(column.getColDefault().getValue());
            }
        }
        if (!column.isAllowNull()) {
            sb.append(" NOT NULL");
        }
        return sb.toString();
    }

    /**
     * 索引操作
     * 目标库缺此索引, 需要增加
     */
    protected String generateAddIndexScript(Index idx) {
        // The create statement comes from createIndexSql, after a block comment prefix.
        return "/* index: target does not exist */ \t " + createIndexSql(idx);
    }

    /**
     * 索引删除
     * 目标库多余此索引, 需要删除
     */
    protected String generateDropIndexScript(Index index) {
        // p_DropIdx takes the index number, then the table number, both upper-cased.
        return String.format("/* index: target table extra index */ \t EXEC p_DropIdx '%s', '%s';", index.getNumber().toUpperCase(), index.getTable().getNumber().toUpperCase());
    }

    /**
     * 索引修改
     * 目标库的索引比基准库的不一致,以基准库为准, 需要修改目标库的索引
     */
    protected String generateModifyIndexScript(Index tarIndex, Index sourIndex) {
        // A modified index is dropped by its target names and then recreated from the source
        // definition; both parts go into one string, so they stay together and in that order.
        String sql = String.format("/* index: do not match. sour:'%s',target:'%s'. */ \t EXEC p_DropIdx '%s', '%s';", sourIndex.toString(),
                tarIndex.toString(), tarIndex.getNumber().toUpperCase(), tarIndex.getTable().getNumber().toUpperCase());
        return sql + createIndexSql(sourIndex);
    }

    /**
     * 主键修改
     * 以基准库为准
     */
    protected String generatePrimaryKeyScript(PrimaryKey targetPrimaryKey, PrimaryKey sourPrimaryKey, PrimaryKey modelPrimaryKey) {
        // Columns are joined with commas and no spaces, for example [FID, FSEQ] gives "FID,FSEQ";
        // the cluster flag becomes "1" or "0", and the names are passed as stored, not
        // upper-cased.
        String colNames = String.join(",", sourPrimaryKey.getColNumbers());
        String clustered = sourPrimaryKey.isCluster() ? "1" : "0";
        String sourPkString = sourPrimaryKey == null ? "null" : sourPrimaryKey.toString();
        String targetPKString = targetPrimaryKey == null ? "null" : targetPrimaryKey.toString();
        String modelPKString = modelPrimaryKey == null ? "null" : modelPrimaryKey.toString();
        return String.format("/* PK: primary key do not match. sour:'%s',target:'%s',model:'%s'. */ \t EXEC p_AlterPK '%s', '%s', '%s', '%s';",
                sourPkString, targetPKString, modelPKString, sourPrimaryKey.getNumber(),
                sourPrimaryKey.getTable().getNumber(), colNames, clustered);
    }

    /**
     * 主键删除
     * 目标库表里多余的主键, 需要删除掉
     */
    protected String generateDropPrimaryKeyScript(PrimaryKey primaryKey) {
        // The returned text is a block comment holding the key and table numbers as stored.
        return String.format("/* PK: target table extra pk(PK:'%s', TABLE:'%s') */",
                primaryKey.getNumber(), primaryKey.getTable().getNumber());
    }

    /**
     * 生成创建数据表SQL语句
     *
     * @param table
     * @return create table sql
     */
    public String createTableSql(Table table) {
        StringBuilder sb = new StringBuilder();
        String tableName = (table.getNumber() == null ? null : table.getNumber().toUpperCase());
        sb.append(String.format(" CREATE TABLE %s (", tableName));
        // Each column definition is followed by a comma.
        for (Column column : table.getColumns()) {
            sb.append(createColumnSql(column));
            sb.append(",");
        }
        // Removes the comma after the last column before the closing parenthesis.
        sb.setLength(sb.length() - 1);
        sb.append(");");
        return sb.toString();
    }

    /**
     * 生成创建主键SQL语句
     *
     * @param table
     * @return create constraint sql
     */
    public String createConstraintSql(Table table) {
        // Returns "" when the table has no primary key or the key lists no columns.
        PrimaryKey pk = table.getPrimaryKey();
        if (pk != null && pk.getColNumbers().size() > 0) {
            StringBuilder sql = new StringBuilder();
            String pkNumber = (pk.getNumber() == null ? null : pk.getNumber().toUpperCase());
            // The constraint keyword comes from getConsType().name(), and CLUSTERED is added only
            // when the key's cluster flag is set.
            sql.append(" ALTER TABLE ").append(table.getNumber().toUpperCase()).append(" ADD CONSTRAINT ").append(pkNumber).append(" ").append(pk.getConsType().name());
            if (pk.isCluster()) {
                sql.append(" CLUSTERED ");
            }
            sql.append("(");
            for (int i = 0; i < pk.getColNumbers().size(); i++) {
                if (i > 0) {
                    sql.append(",");
                }
                sql.append(pk.getColNumbers().get(i).toUpperCase());
            }
            sql.append(");");
            return sql.toString();
        }
        return "";
    }

    /**
     * 生成创建索引SQL语句
     *
     * @param table
     * @return create index sql
     */
    private List<String> createIndexesSql(Table table) {
        List<String> sIndexes = new ArrayList<>(3);
        for (Index item : table.getIndexes()) {
            String sql = createIndexSql(item);
            if (StringUtils.isNotBlank(sql)) {
                sIndexes.add(sql);
            }
        }
        return sIndexes;
    }

    /**
     * 生成创建索引SQL语句
     *
     * @param idx
     * @return create index sql
     */
    public String createIndexSql(Index idx) {
        StringBuilder idxStr = new StringBuilder();
        // Returns an empty string when the index has no number, no table or no columns; a blank
        // table number throws instead.
        if (idx.getNumber() != null && idx.getTable() != null && idx.getColNumbers().size() > 0) {
            String tableNumber = (idx.getTable().getNumber() == null ? null : idx.getTable().getNumber().toUpperCase());
            String indexNumber = (idx.getNumber() == null ? null : idx.getNumber().toUpperCase());
            if (tableNumber == null || tableNumber.trim().isEmpty()) {
                throw new RuntimeException("索引的表名为空(inx.getTable().getNumber())。");
            }
            idxStr.append(" CREATE ");
            if (idx.isUnique()) {
                idxStr.append("UNIQUE ");
            }
            if (idx.isCluster()) {
                idxStr.append(" CLUSTERED ");
            }
            idxStr.append("INDEX ").append(indexNumber).append(" ON ").append(tableNumber).append(" (");
            for (String col : idx.getColNumbers()) {
                idxStr.append(col.toUpperCase());
                idxStr.append(" ");
                // A column gets DESC when colDescs lists it, ignoring case.
                if (idx.getColDescs().stream().anyMatch(col::equalsIgnoreCase)) {
                    idxStr.append(" DESC ");
                }
                idxStr.append(",");
            }
            // Removes the comma after the last column before the closing parenthesis.
            idxStr.setLength(idxStr.length() - 1);
            idxStr.append(");");
        }
        return idxStr.toString();
    }
}
