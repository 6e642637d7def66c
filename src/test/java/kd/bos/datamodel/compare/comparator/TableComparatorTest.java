/*
 * Tests which tables, columns, primary keys and indexes TableComparator reports on hand-built
 * models, and with which model objects. compare wraps the two table lists in DatabaseModels,
 * passes the optional model tables through setModelTable, and returns differences keyed by table
 * name. diff narrows that to T_A between two PostgreSQL tables, and describe reduces each
 * difference to a sorted type:number string. The assertions show the type codes: 0 for an object
 * only the source has, 1 for one only the target has, and 2 for one on both sides that differs.
 */
package kd.bos.datamodel.compare.comparator;

import static kd.bos.datamodel.TestModels.column;
import static kd.bos.datamodel.TestModels.index;
import static kd.bos.datamodel.TestModels.primaryKey;
import static kd.bos.datamodel.TestModels.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.datamodel.compare.SqlObjectDifference;
import kd.bos.datamodel.compare.script.TableDiffConfig;
import kd.bos.datamodel.manager.DatabaseModel;
import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.datamodel.pdm.model.Table;
import kd.bos.db.DBType;

import org.junit.jupiter.api.Test;

class TableComparatorTest {

    /**
     * With no model tables given, setModelTable receives an empty list.
     */
    private static Map<String, List<SqlObjectDifference>> compare(DBType sourceType, List<Table> source, DBType targetType,
            List<Table> target, TableDiffConfig config, Table... model) {
        TableComparator comparator = new TableComparator(new DatabaseModel(sourceType, source), new DatabaseModel(targetType, target), config);
        comparator.setModelTable(List.of(model));
        return comparator.compare();
    }

    /**
     * The differences of T_A between two PostgreSQL tables, as type:number, sorted.
     */
    private static List<String> diff(Table source, Table target, TableDiffConfig config, Table... model) {
        // A table without differences can be absent from the map, so getOrDefault reads that as an
        // empty list.
        return describe(compare(DBType.PostgreSQL, List.of(source), DBType.PostgreSQL, List.of(target), config, model)
                .getOrDefault("T_A", List.of()));
    }

    private static List<String> describe(List<SqlObjectDifference> list) {
        // Added objects are named by their source object and dropped ones by their target; sorting
        // keeps the assertions independent of the comparator's output order.
        return list.stream().map(d -> d.getType() + ":" + (d.getSourceObject() != null ? d.getSourceObject() : d.getTargetObject()).getNumber())
                .sorted().collect(Collectors.toList());
    }

    /**
     * A DECIMAL(23,10) NOT NULL column with default 0; its length stays 0 and its precision is 23.
     */
    private static Column qty() {
        Column column = column("FQTY", DataType.DECIMAL, 23);
        column.setScale(10);
        column.setAllowNull(false);
        column.setDefaultValue("0");
        return column;
    }

    /**
     * Each side gets its own fresh column and only the target is changed, so any difference comes
     * from that one change.
     */
    private static List<String> columnDiff(Consumer<Column> change, TableDiffConfig config) {
        Column target = qty();
        change.accept(target);
        return diff(table("T_A", qty()), table("T_A", target), config);
    }

    @Test
    void columnsDifferOnTypeSizeNullAndDefault() {
        TableDiffConfig config = new TableDiffConfig();
        assertEquals(List.of(), columnDiff(c -> { }, config));
        // Each change alone, whether type, precision, scale, null flag, a new default or no
        // default, must give exactly one modify of FQTY.
        List<Consumer<Column>> changes = List.of(c -> c.setDataType(DataType.BIGINT), c -> c.setPrecision(18), c -> c.setScale(2),
                c -> c.setAllowNull(true), c -> c.setDefaultValue("1"), c -> c.setDefaultValue(null));
        for (Consumer<Column> change : changes) {
            assertEquals(List.of("2:FQTY"), columnDiff(change, config));
        }
        // length counts for character types only
        assertEquals(List.of(), columnDiff(c -> c.setLength(9), config));
        assertEquals(List.of("2:FNAME"), diff(table("T_A", column("FNAME", DataType.VARCHAR, 50)),
                table("T_A", column("FNAME", DataType.VARCHAR, 30)), config));
    }

    @Test
    void optionsSwitchOffTheNullAndDefaultChecks() {
        assertEquals(List.of(), columnDiff(c -> c.setAllowNull(true), new TableDiffConfig.Builder().ignoreCompareIsNull(true).build()));
        assertEquals(List.of(), columnDiff(c -> c.setDefaultValue(null), new TableDiffConfig.Builder().ignoreCompareDefault(true).build()));
        // ignoreDefaultType lets 0 and '0' match but still reports a default against none.
        TableDiffConfig ignoreDefaultType = new TableDiffConfig.Builder().ignoreDefaultType(true).build();
        assertEquals(List.of(), columnDiff(c -> c.setDefaultValue("'0'"), ignoreDefaultType));
        assertEquals(List.of("2:FQTY"), columnDiff(c -> c.setDefaultValue("'0'"), new TableDiffConfig()));
        assertEquals(List.of("2:FQTY"), columnDiff(c -> c.setDefaultValue(null), ignoreDefaultType));
    }

    @Test
    void tablesAndColumnsAreAddedAndDroppedWithTheirModelObjects() {
        // The model has FID, FNEW and FKEEP; the source has FID and FNEW, and the target has FID,
        // FKEEP and FOLD, plus T_B only in the source and T_C only in the target.
        Table modelA = table("T_A", column("FID", DataType.INT, 10), column("FNEW", DataType.INT, 10), column("FKEEP", DataType.INT, 10));
        Table modelB = table("T_B");
        List<Table> source = List.of(table("T_A", column("FID", DataType.INT, 10), column("FNEW", DataType.INT, 10)), table("T_B"));
        List<Table> target = List.of(table("T_A", column("FID", DataType.INT, 10), column("FKEEP", DataType.INT, 10),
                column("FOLD", DataType.INT, 10)), table("T_C"));

        Map<String, List<SqlObjectDifference>> diffs = compare(DBType.PostgreSQL, source, DBType.PostgreSQL, target, new TableDiffConfig(), modelA, modelB);
        assertEquals(List.of("0:T_B"), describe(diffs.get("T_B")));
        assertSame(modelB, diffs.get("T_B").get(0).getModelObject());
        assertEquals(List.of("1:T_C"), describe(diffs.get("T_C")));
        assertEquals(List.of("0:FNEW", "1:FKEEP", "1:FOLD"), describe(diffs.get("T_A")));
        // Sorted by description the order is FNEW, FKEEP, FOLD, so FNEW and FKEEP carry model
        // columns 1 and 2, and FOLD, absent from the model, carries null; Arrays.asList is used
        // because List.of rejects null.
        assertEquals(Arrays.asList(modelA.getColumns().get(1), modelA.getColumns().get(2), null), diffs.get("T_A").stream()
                .sorted(Comparator.comparing(d -> describe(List.of(d)).get(0))).map(SqlObjectDifference::getModelObject)
                .collect(Collectors.toList()));

        // a deployed-only column that the model lacks is kept when the deployed side may follow the model
        diffs = compare(DBType.PostgreSQL, source, DBType.PostgreSQL, target,
                new TableDiffConfig.Builder().ignoreTargetEqModel(true).build(), modelA, modelB);
        // FKEEP, which the model has, is still dropped; only FOLD leaves the list.
        assertEquals(List.of("0:FNEW", "1:FKEEP"), describe(diffs.get("T_A")));
    }

    @Test
    void deployedObjectsEqualToTheModelAreLeftWhenTheOptionIsOn() {
        // Source and target differ on column length, key name and index uniqueness, and the model
        // equals the target on all three.
        Table source = table("T_A", column("FNAME", DataType.VARCHAR, 50));
        primaryKey(source, "PK_A", "FNAME");
        index(source, "IDX_A", true, "FNAME");
        Table target = table("T_A", column("FNAME", DataType.VARCHAR, 80));
        primaryKey(target, "PK_A_OLD", "FNAME");
        index(target, "IDX_A", false, "FNAME");
        Table model = table("T_A", column("FNAME", DataType.VARCHAR, 80));
        primaryKey(model, "PK_A_OLD", "FNAME");
        index(model, "IDX_A", false, "FNAME");

        List<SqlObjectDifference> diffs = compare(DBType.PostgreSQL, List.of(source), DBType.PostgreSQL, List.of(target),
                new TableDiffConfig(), model).get("T_A");
        assertEquals(List.of("2:FNAME", "2:IDX_A", "2:PK_A"), describe(diffs));
        // Only the key and index differences carry model objects, the key's ahead of the index's
        // in the comparator's unsorted output; the column's is null and filtered out.
        assertEquals(List.of(model.getPrimaryKey(), model.getIndexes().get(0)),
                diffs.stream().map(SqlObjectDifference::getModelObject).filter(o -> o != null).collect(Collectors.toList()));
        // With the option on, every deployed object that equals the model is left alone, so
        // nothing remains.
        assertEquals(List.of(), diff(source, target, new TableDiffConfig.Builder().ignoreTargetEqModel(true).build(), model));
    }

    @Test
    void primaryKeysAreAddedDroppedAndModified() {
        Table withKey = table("T_A", column("FID", DataType.INT, 10));
        primaryKey(withKey, "PK_A", "FID");
        Table withoutKey = table("T_A", column("FID", DataType.INT, 10));
        Table otherName = table("T_A", column("FID", DataType.INT, 10));
        // Only the key name differs: the column is written fid here, and the ignorePKName case
        // shows key columns are matched ignoring case.
        primaryKey(otherName, "PK_A_1", "fid");
        TableDiffConfig config = new TableDiffConfig();

        assertEquals(List.of("0:PK_A"), diff(withKey, withoutKey, config));
        assertEquals(List.of("1:PK_A"), diff(withoutKey, withKey, config));
        // The modify is named PK_A because describe takes the source object's number.
        assertEquals(List.of("2:PK_A"), diff(withKey, otherName, config));
        assertEquals(List.of(), diff(withKey, otherName, new TableDiffConfig.Builder().ignorePKName(true).build()));
        otherName.getPrimaryKey().addCol("FSEQ");
        // With FSEQ added the column lists differ, which ignorePKName does not hide.
        assertEquals(List.of("2:PK_A"), diff(withKey, otherName, new TableDiffConfig.Builder().ignorePKName(true).build()));

        // the cluster flag counts only between two types that both have clustered keys
        Table clustered = table("T_A", column("FID", DataType.INT, 10));
        primaryKey(clustered, "PK_A", "FID").setCluster(true);
        // No model tables are passed here, and an unreported T_A is read as no differences.
        assertEquals(List.of(), describe(compare(DBType.SQLServer, List.of(clustered), DBType.PostgreSQL, List.of(withKey),
                config).getOrDefault("T_A", List.of())));
        assertEquals(List.of("2:PK_A"), describe(compare(DBType.SQLServer, List.of(clustered), DBType.MySQL, List.of(withKey),
                config).get("T_A")));
    }

    @Test
    void indexesAreAddedDroppedAndModified() {
        Table source = table("T_A", column("FA", DataType.INT, 10), column("FB", DataType.INT, 10));
        index(source, "IDX_NEW", false, "FA");
        index(source, "IDX_SAME", false, "FA", "FB DESC");
        index(source, "IDX_CHANGED", false, "FA", "FB DESC");
        Table target = table("T_A", column("FA", DataType.INT, 10), column("FB", DataType.INT, 10));
        index(target, "IDX_SAME", false, "FA", "FB DESC");
        index(target, "IDX_CHANGED", false, "FA", "FB");
        index(target, "IDX_OLD", false, "FB");
        // IDX_SAME matches, IDX_CHANGED differs only in the direction of FB, IDX_NEW exists only
        // in the source and IDX_OLD only in the target.
        assertEquals(List.of("0:IDX_NEW", "1:IDX_OLD", "2:IDX_CHANGED"), diff(source, target, new TableDiffConfig()));
    }
}
