/*
 * Compares the tables of a template database model with those of a deployed database and reports,
 * per table number, what must be added, dropped or modified. compare walks every template table
 * and records missing ones as ADD. It compares shared tables column by column, then by primary
 * key, then by indexes, and finally records deployed-only tables as DROP. Model tables can be
 * registered through setModelTable before compare. They are attached to the differences, and when
 * the config's isIgnoreTargetEqModel option is on they suppress differences where the deployed
 * object already matches the model.
 */
package kd.bos.datamodel.compare.comparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.datamodel.DMObject;
import kd.bos.datamodel.compare.SqlObjectDifference;
import kd.bos.datamodel.compare.SqlObjectDifference.DifferenceType;
import kd.bos.datamodel.compare.script.TableDiffConfig;
import kd.bos.datamodel.manager.DatabaseModel;
import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.PrimaryKey;
import kd.bos.datamodel.pdm.model.Table;
import kd.bos.db.DBType;

/**
 * Object 比对主要流程：
 * 1、比对模板数据库表和实际部署表：table，column，primarykey,index
 * 2、比对模板数据库列和实际数据库列：列属性比对是否相同
 * 3、比对模板和单据模型：column相同以模型为准，不同以模板为准
 *
 */
public class TableComparator {


    //源数据库类型
    private DBType sourceDbType;
    //目标数据库类型
    private DBType targetDbType;

    /**
     * 源数据库表的Map,key:表名称,value:表对象
     */
    private Map<String, Table> sourceTableMap = new HashMap<>(64);

    /**
     * 目标数据库表的Map,key:表名称,value:表对象
     */
    private Map<String, Table> targetTableMap = new HashMap<>(64);
    /**
     * 单据模型表的Map,key:表名称,value:表对象
     */
    private Map<String, Table> modelTableMap = new HashMap<>(64);

    //数据类型比较器
    private DataTypeComparator dataTypeComparator;

    private TableDiffConfig tableDiffConfig;

    /**
     * 字段属性比较器
     */
    public void setDataTypeComparator(DataTypeComparator dataTypeComparator) {
        // Replaces the comparator built by the constructor, whose ignore flags came from the
        // config; a replacement keeps only the flags its caller set.
        this.dataTypeComparator = dataTypeComparator;
    }
    /**
     * Adds to the map rather than replacing it, so repeated calls accumulate; a later table with
     * the same number overwrites an earlier one, and a null or empty collection changes nothing.
     * Call it before compare, otherwise no model objects are attached and nothing is suppressed by
     * the model.
     */
    public void setModelTable( Collection<Table> modelTableList) {
        if (modelTableList != null && !modelTableList.isEmpty()) {
            for (Table table : modelTableList) {
                modelTableMap.put(table.getNumber(), table);
            }
        }
    }

    /**
     * 主要比对三方数据库，sourceDBModel是以模板数据库为主，targetDBModel是要跟模板比较的数据库
     */
    public TableComparator(DatabaseModel sourceDBModel, DatabaseModel targetDBModel, TableDiffConfig tableDiffConfig) {
        this.sourceDbType = sourceDBModel.getDbType();
        this.targetDbType = targetDBModel.getDbType();
        // Collectors.toMap throws IllegalStateException if two tables share a number, and these
        // assignments replace the empty maps created at declaration.
        sourceTableMap = sourceDBModel.getTables().stream().collect(Collectors.toMap(DMObject::getNumber, table -> table));
        targetTableMap = targetDBModel.getTables().stream().collect(Collectors.toMap(DMObject::getNumber, table -> table));


        // init comparator
        dataTypeComparator = new DataTypeComparator(sourceDbType, targetDbType);

        // Copies the config's ignore options into the column comparator; tableDiffConfig must be
        // non-null because it is read here before being stored.
        dataTypeComparator.setIgnoreAllowNull(tableDiffConfig.isIgnoreCompareIsNull());
        dataTypeComparator.setIgnoreDefault(tableDiffConfig.isIgnoreCompareDefault());
        dataTypeComparator.setIgnoreDefaultType(tableDiffConfig.isIgnoreDefaultType());

        this.tableDiffConfig = tableDiffConfig;
    }

    /**
     * Returns table number mapped to differences, with no entry for a table that matches
     * completely. For example template tables {A, B} and deployed tables {B, C} give A → [ADD of
     * template A], B → whatever compareTable finds, and C → [DROP of deployed C]; being a HashMap,
     * the result has no fixed key order.
     */
    public Map<String, List<SqlObjectDifference>> compare() {

        Map<String, List<SqlObjectDifference>> tableDiffMap = new HashMap<>(16);

        for (Table sourceTable : sourceTableMap.values()) {
            Table targetTable = targetTableMap.get(sourceTable.getNumber());

            // data model add table
            if (targetTable == null) {
                SqlObjectDifference diff = new SqlObjectDifference(sourceTable, null, DifferenceType.ADD);
                // Attaches the model table with the same number, or null when no such model table
                // was registered.
                diff.setModelObject(modelTableMap.get(sourceTable.getNumber()));
                List<SqlObjectDifference> diffList = tableDiffMap.computeIfAbsent(sourceTable.getNumber(), k -> new ArrayList<>(10));
                diffList.add(diff);
            }
            // table structure compare
            else {
                //表结构对比
                List<SqlObjectDifference> list = compareTable(sourceTable, targetTable);
                if (list != null && !list.isEmpty()) {
                    List<SqlObjectDifference> diffList = tableDiffMap.computeIfAbsent(sourceTable.getNumber(), k -> new ArrayList<>(10));
                    diffList.addAll(list);
                }
            }
        }

        // 部署数据库存在，模板数据库不存在的表，默认从部署库删除
        for (Table targetTable : targetTableMap.values()) {
            Table sourceTable = sourceTableMap.get(targetTable.getNumber());
            if (sourceTable == null) {
                List<SqlObjectDifference> diffList = tableDiffMap.computeIfAbsent(targetTable.getNumber(), k -> new ArrayList<>(10));
                SqlObjectDifference diff = new SqlObjectDifference(null, targetTable, DifferenceType.DROP);
                diff.setModelObject(modelTableMap.get(targetTable.getNumber()));
                diffList.add(diff);
            }
        }

        return tableDiffMap;
    }

    /**
     * 表结构对比：
     * 1、列属性对比
     * 2、主键对比
     * 3、Index对比
     */
    public List<SqlObjectDifference> compareTable(Table sourceTable, Table targetTable) {
        // Builds on the list from compareColumn, which is always a fresh ArrayList, so key and
        // index results are appended after the column differences in that order.
        List<SqlObjectDifference> differenceList;

        // 列比较
        differenceList = compareColumn(sourceTable, targetTable);

        SqlObjectDifference diff = null;
        // PK 比较
        diff = comparePrimaryKey(sourceTable.getPrimaryKey(), targetTable.getPrimaryKey());
        if (diff != null) {
            differenceList.add(diff);
        }

        // compare index
        List<SqlObjectDifference> list = compareIndex(sourceTable, targetTable);
        if (list != null && !list.isEmpty()) {
            differenceList.addAll(list);
        }

        return differenceList;
    }

    //列结构对比
    private List<SqlObjectDifference> compareColumn(Table sourceTable, Table targetTable) {
        List<SqlObjectDifference> diffList = new ArrayList<>(6);

        // Columns are matched by exact, case-sensitive number; duplicate numbers within one table
        // make toMap throw.
        Map<String, Column> sourceColumns = sourceTable.getColumns().stream().collect(Collectors.toMap(DMObject::getNumber,
                column -> column));
        Map<String, Column> targetColumns = targetTable.getColumns().stream().collect(Collectors.toMap(DMObject::getNumber,
                column -> column));

        SqlObjectDifference diff;

        Table modelTable;
        for (Map.Entry<String, Column> entry : sourceColumns.entrySet()) {
            Column targetColumn = targetColumns.get(entry.getKey());
            // Looked up by the template table's number, which equals the deployed table's because
            // compare paired the tables by number.
            modelTable = modelTableMap.get(sourceTable.getNumber());
            Column modelColumn = getModelColumn(modelTable, entry.getValue().getNumber());

            // data model add column
            if (targetColumn == null) {
                // A column missing from the deployed table is always an ADD, even with
                // isIgnoreTargetEqModel on, and carries the model column if there is one.
                diff = new SqlObjectDifference(entry.getValue(), null, DifferenceType.ADD);
                diff.setModelObject(modelColumn);
                diffList.add(diff);
            }
            // column compare
            else {
                //源字段和目标字段（比较模板数据库字段与实际部署表字段）
                diff = compareSingleColumn(entry.getValue(), targetColumn, modelColumn);
                if (diff != null) {
                    diffList.add(diff);
                }
            }
        }

        //目标字段逻辑调整：实际部署有，模板没有的字段
        for (Map.Entry<String, Column> entry : targetColumns.entrySet()) {
            Column sourceCol = sourceColumns.get(entry.getKey());
            // data model drop column

            if (sourceCol == null) {
                modelTable = modelTableMap.get(targetTable.getNumber());
                Column modelColumn = getModelColumn(modelTable, entry.getValue().getNumber());
                // With the option on, a deployed-only column that the model still has is reported
                // as DROP with that model column attached; with the option off, every
                // deployed-only column is a DROP.
                if (tableDiffConfig.isIgnoreTargetEqModel() && modelColumn == null) {
                    //实际有，模型没有的字段，模板没有，忽略
                    continue;
                }
                diff = new SqlObjectDifference(null, entry.getValue(), DifferenceType.DROP);
                diff.setModelObject(modelColumn);
                diffList.add(diff);
            }
        }

        return diffList;
    }

    private SqlObjectDifference compareSingleColumn(Column sourceCol, Column targetCol, Column modelCol) {
        //1、如果实际部署的字段和单据模型的字段相同，部署库字段以单据模型为准，不作调整。
        //2、如果实际部署和模型字段一致，跟模板库不一致，部署库字段以单据模型为准，不作调整。
        if (tableDiffConfig.isIgnoreTargetEqModel() && isColumnEqual(targetCol, modelCol)) {
            return null;
        } else {
            //源字段(模板)和目标字段(实际部署)要一致
            if (!isColumnEqual(sourceCol, targetCol)) {
                // MODIFY results built here never carry a model object.
                return new SqlObjectDifference(sourceCol, targetCol, DifferenceType.MODIFY);
            }
        }
        return null;
    }

    private boolean isColumnEqual(Column sourceCol, Column targetCol) {
        return dataTypeComparator.isColumnEqual(sourceCol, targetCol);
    }

    private SqlObjectDifference comparePrimaryKey(PrimaryKey sourcePk, PrimaryKey targetPk) {

        // 两边都没有主键，无差异
        if (sourcePk == null && targetPk == null) {
            return null;
        }
        SqlObjectDifference diff = null;
        // A key only on the deployed side is a DROP, a key only on the template side is an ADD,
        // and keys on both sides are a MODIFY when isPKEquals fails.
        if (sourcePk == null) {
            diff = new SqlObjectDifference(null, targetPk, DifferenceType.DROP);
        } else if (targetPk == null) {
            diff = new SqlObjectDifference(sourcePk, null, DifferenceType.ADD);
        }
        //源主键和目标实际部署主键不一致
        else if (!isPKEquals(sourcePk, targetPk)) {
            diff = new SqlObjectDifference(sourcePk, targetPk, DifferenceType.MODIFY);
        }
        if (diff != null) {
            // Takes the table number from whichever key is non-null, which relies on that key's
            // getTable returning its table.
            String tabNumber = sourcePk == null ? targetPk.getTable().getNumber() : sourcePk.getTable().getNumber();
            Table modelTable = modelTableMap.get(tabNumber);
            // Model handling applies only when a deployed key exists, that is for DROP and MODIFY,
            // so an ADD never gets a model object. A deployed key equal to the model key
            // suppresses the difference when isIgnoreTargetEqModel is on.
            if (modelTable != null && targetPk != null) {
                if (tableDiffConfig.isIgnoreTargetEqModel() && isPKEquals(targetPk, modelTable.getPrimaryKey())) {
                    return null;
                } else {
                    diff.setModelObject(modelTable.getPrimaryKey());
                }
            }
            return diff;
        }
        return null;
    }

    private boolean isPKEquals(PrimaryKey sourcePk, PrimaryKey targetPk) {
        // Creates a new comparator on each call. PrimaryComparator.isPKEquals sets the
        // cluster-ignore flag on its first argument, so the template key, or the deployed key in
        // the model check, is changed as a side effect.
        PrimaryComparator primaryComparator = new PrimaryComparator(sourceDbType, targetDbType);
        primaryComparator.setIgnorePKName(tableDiffConfig.isIgnorePKName());
        return primaryComparator.isPKEquals(sourcePk, targetPk);
    }

    private List<SqlObjectDifference> compareIndex(Table sourceTable, Table targetTable) {

        Map<String, Index> sourceIndexes = sourceTable.getIndexes().stream().collect(Collectors.toMap(DMObject::getNumber,
                index -> index));
        Map<String, Index> targetIndexes = targetTable.getIndexes().stream().collect(Collectors.toMap(DMObject::getNumber,
                index -> index));

        List<SqlObjectDifference> differenceList = new ArrayList<>(3);
        // Looked up once per table; null when no model table is registered, in which case
        // getModelIndex returns null.
        Table modelTable = modelTableMap.get(sourceTable.getNumber());

        for (Map.Entry<String, Index> entry : sourceIndexes.entrySet()) {
            String indexName = entry.getKey();
            Index sourceIndex = entry.getValue();
            Index target = targetIndexes.get(indexName);

            SqlObjectDifference diff = null;
            if (target == null) {
                // data model add index
                diff = new SqlObjectDifference(sourceIndex, null, DifferenceType.ADD);
                Index modelIndex = getModelIndex(modelTable, sourceIndex.getNumber());
                diff.setModelObject(modelIndex);
                differenceList.add(diff);
            } else {
                // Relies on Index.equals. With isIgnoreTargetEqModel on, a deployed index equal to
                // the model index is skipped instead of being reported as MODIFY.
                if (!sourceIndex.equals(target)) {
                    Index modelIndex = getModelIndex(modelTable, sourceIndex.getNumber());
                    if (tableDiffConfig.isIgnoreTargetEqModel() && target.equals(modelIndex)) {
                        continue;
                    }
                    diff = new SqlObjectDifference(sourceIndex, target, DifferenceType.MODIFY);

                    diff.setModelObject(modelIndex);
                    differenceList.add(diff);
                }
            }
        }

        for (Map.Entry<String, Index> entry : targetIndexes.entrySet()) {
            // data model drop index
            if (!sourceIndexes.containsKey(entry.getKey())) {
                // Deployed-only indexes are always DROP, with no model object and no
                // isIgnoreTargetEqModel filtering, unlike columns.
                differenceList.add(new SqlObjectDifference(null, entry.getValue(), DifferenceType.DROP));
            }
        }

        return differenceList;
    }

    /**
     * Linear search by exact, case-sensitive number; returns null when the model table is null or
     * lacks the column.
     */
    private Column getModelColumn(Table modelTable, String number) {
        if (modelTable == null)
            return null;
        for (Column column : modelTable.getColumns()) {
            if (column.getNumber().equals(number)) {
                return column;
            }
        }

        return null;
    }

    /**
     * Same lookup as getModelColumn, over the model table's indexes.
     */
    private Index getModelIndex(Table modelTable, String number) {
        if (modelTable == null)
            return null;
        for (Index index : modelTable.getIndexes()) {
            if (index.getNumber().equals(number)) {
                return index;
            }
        }

        return null;
    }
}
