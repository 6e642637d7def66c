/*
 * Tests CompareTable by building source, destination and optional model Table objects in memory
 * with the TestModels helpers, running genDiffSql once, and checking the exact SQL strings that
 * getSql (and in one case getModifyDiffSql) return. The sql helpers apply any capability flags
 * before generation, and keyed builds T_A around an INT FID column with an optional primary key.
 * The expectations show that the destination decides what the source is turned into. When a model
 * is given and differs from both sides, it adds its own step before the step to the destination,
 * and it can keep a source-only column or index.
 */
package kd.bos.datamodel.manager;

import static kd.bos.datamodel.TestModels.column;
import static kd.bos.datamodel.TestModels.index;
import static kd.bos.datamodel.TestModels.primaryKey;
import static kd.bos.datamodel.TestModels.table;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.datamodel.pdm.model.Table;

import org.junit.jupiter.api.Test;

class CompareTableTest {

    /**
     * Setup runs before genDiffSql so that flags set on the CompareTable shape the generated SQL;
     * the list returned is what getSql holds after that single generation.
     */
    private static List<String> sql(Table sour, Table dest, Table model, Consumer<CompareTable> setup) {
        CompareTable compareTable = new CompareTable(sour, dest, model);
        setup.accept(compareTable);
        compareTable.genDiffSql();
        return compareTable.getSql();
    }

    /**
     * Same as the four-argument form, with every capability flag left as the constructor set it.
     */
    private static List<String> sql(Table sour, Table dest, Table model) {
        return sql(sour, dest, model, c -> { });
    }

    /**
     * T_A with FID and the columns, and a key on FID when pkName is given.
     */
    private static Table keyed(String pkName, Column... columns) {
        // FID always comes first as INT with length 10, so the added columns follow it in the
        // order given.
        Table table = table("T_A", column("FID", DataType.INT, 10));
        for (Column column : columns) {
            table.addColumn(column);
        }
        // A null pkName gives a table without a primary key, which the key tests use as the
        // missing side.
        if (pkName != null) {
            primaryKey(table, pkName, "FID");
        }
        return table;
    }

    @Test
    void writesTheSqlThatTurnsSourceIntoDestination() {
        // Both sides share FID and FNAME, but FNAME grows from 30 to 50; FOLD exists only in the
        // source, FNEW only in the destination, and each side has one index the other lacks.
        Table sour = keyed("PK_A", column("FNAME", DataType.VARCHAR, 30), column("FOLD", DataType.INT, 10));
        index(sour, "IDX_A_OLD", false, "FOLD");
        Table dest = keyed("PK_A", column("FNAME", DataType.VARCHAR, 50), column("FNEW", DataType.INT, 10));
        index(dest, "IDX_A_NAME", false, "FNAME");
        // With a null model the result follows the destination alone.
        CompareTable compareTable = new CompareTable(sour, dest, null);
        compareTable.genDiffSql();
        // The expected order is column alter, column add, column drop, index create, then index
        // drop; in the alter comment, sour carries the destination's VARCHAR(50) and target
        // carries the source's VARCHAR(30).
        List<String> expected = List.of("/* column: field length do not match.sour:FNAME VARCHAR(50) NULL, target:FNAME VARCHAR(30) NULL */ \t "
                        + " EXEC p_AlterColumn 'T_A', 'FNAME', 'VARCHAR(50)', 'NULL', '0100', 'NULL';",
                "/* column: target table missing field */ \t  ALTER TABLE T_A ADD (FNEW INT );",
                "alter table T_A drop column FOLD;",
                "/* index: target does not exist */ \t  CREATE INDEX IDX_A_NAME ON T_A (FNAME );",
                "EXEC p_DropIdx 'IDX_A_OLD', 'T_A';");
        assertEquals(expected, compareTable.getSql());
        // With both tables present, getModifyDiffSql returns the same list as getSql.
        assertEquals(expected, compareTable.getModifyDiffSql());
    }

    @Test
    void aMissingTableIsCreatedOrDropped() {
        Table dest = keyed("PK_A");
        index(dest, "IDX_A", true, "FID DESC");
        // A null source creates the table: CREATE TABLE first, then the key as its own ALTER, then
        // the unique index with its DESC column.
        CompareTable create = new CompareTable(null, dest, null);
        create.genDiffSql();
        assertEquals(List.of(" CREATE TABLE T_A (FID INT);", " ALTER TABLE T_A ADD CONSTRAINT PK_A PRIMARY KEY (FID);",
                " CREATE UNIQUE INDEX IDX_A ON T_A (FID  DESC );"), create.getSql());
        // Statements that create a whole table are not part of the modify list, so it stays empty.
        assertEquals(List.of(), create.getModifyDiffSql());
        // A null destination drops the table; with both sides null, nothing is written even when a
        // model is given.
        assertEquals(List.of("drop table T_A;"), sql(dest, null, null));
        assertEquals(List.of(), sql(null, null, dest));
    }

    @Test
    void primaryKeysFollowTheStandardNames() {
        // createStandard adds the key under PK_A; alterToStandard is the p_AlterPK call for PK_A
        // that is expected instead when the destination or model names another key.
        String createStandard = " ALTER TABLE T_A ADD CONSTRAINT PK_A PRIMARY KEY (FID);";
        String alterToStandard = "EXEC p_AlterPK 'PK_A', 'T_A', 'FID', '0';";
        // A key that exists only in the source gives a single empty string rather than an empty
        // list, and no drop is written.
        assertEquals(List.of(""), sql(keyed("PK_A"), keyed(null), null));
        // no source key
        assertEquals(List.of(createStandard), sql(keyed(null), keyed("PK_A"), null));
        // Without a source key, PK_A is added directly when either the destination or the model
        // names PK_A; a model naming PK_Y, or no model with destination PK_X, leads to the
        // p_AlterPK call.
        assertEquals(List.of(createStandard), sql(keyed(null), keyed("PK_X"), keyed("PK_A")));
        assertEquals(List.of(alterToStandard), sql(keyed(null), keyed("PK_X"), keyed("PK_Y")));
        assertEquals(List.of(alterToStandard), sql(keyed(null), keyed("PK_X"), null));
        // both keys
        assertEquals(List.of(), sql(keyed("PK_A"), keyed("pk_a"), null));
        // A source key under another name is answered by adding PK_A, and no drop of PK_X is
        // written.
        assertEquals(List.of(createStandard), sql(keyed("PK_X"), keyed("PK_A"), null));
        // Once the source holds PK_A, a destination key under another name writes nothing.
        assertEquals(List.of(), sql(keyed("PK_A"), keyed("PK_X"), null));
        // When neither name is PK_A, the destination's own name PK_X is added.
        assertEquals(List.of(" ALTER TABLE T_A ADD CONSTRAINT PK_X PRIMARY KEY (FID);"), sql(keyed("PK_Y"), keyed("PK_X"), null));
    }

    /**
     * Short form for T_A keyed by PK_A, with the given columns after FID.
     */
    private static Table columns(Column... columns) {
        return keyed("PK_A", columns);
    }

    /**
     * The column tests vary only FNAME's type and length.
     */
    private static Column name(DataType type, int length) {
        return column("FNAME", type, length);
    }

    @Test
    void columnsFollowTheDestinationOrTheModel() {
        // toDest widens FNAME from the source's 30 to the destination's 50, and toModel widens it
        // to the model's 80.
        String toDest = "/* column: field length do not match.sour:FNAME VARCHAR(50) NULL, target:FNAME VARCHAR(30) NULL */ \t "
                + " EXEC p_AlterColumn 'T_A', 'FNAME', 'VARCHAR(50)', 'NULL', '0100', 'NULL';";
        String toModel = "/* column: field length do not match.sour:FNAME VARCHAR(80) NULL, target:FNAME VARCHAR(30) NULL */ \t "
                + " EXEC p_AlterColumn 'T_A', 'FNAME', 'VARCHAR(80)', 'NULL', '0100', 'NULL';";
        Table sour = columns(name(DataType.VARCHAR, 30));
        Table dest = columns(name(DataType.VARCHAR, 50));
        assertEquals(List.of(toDest), sql(sour, dest, null));
        // A model that differs from both sides puts its own alter first, then the alter to the
        // destination.
        assertEquals(List.of(toModel, toDest), sql(sour, dest, columns(name(DataType.VARCHAR, 80))));
        // A model that matches the source adds nothing beyond toDest.
        assertEquals(List.of(toDest), sql(sour, dest, columns(name(DataType.VARCHAR, 30))));

        // a source-only column is kept when the model has it as it is, else turned into the model's
        assertEquals(List.of(""), sql(sour, columns(), columns(name(DataType.VARCHAR, 30))));
        // The destination lacks FNAME here, yet no drop is written; a model at 80 instead alters
        // the column to VARCHAR(80).
        assertEquals(List.of(toModel), sql(sour, columns(), columns(name(DataType.VARCHAR, 80))));

        // the capability flags: NCHAR types against plain ones, SMALLINT against INT
        assertEquals(List.of(), sql(columns(name(DataType.NVARCHAR, 30)), columns(name(DataType.VARCHAR, 30)), null, c -> {
            // With NCHAR supported on the source and not on the destination, NVARCHAR(30) against
            // VARCHAR(30) counts as equal and nothing is written.
            c.setSourSupportNChar(true);
            c.setDestSupportNChar(false);
        }));
        // Without those flags, the same pair yields one statement.
        assertEquals(1, sql(columns(name(DataType.NVARCHAR, 30)), columns(name(DataType.VARCHAR, 30)), null).size());
        // a source without NCHAR types is compared with the model as if the model had none either
        assertEquals(List.of(toDest), sql(sour, dest, columns(name(DataType.NVARCHAR, 30))));
        // setSourNotSupportSmallint makes INT against SMALLINT count as equal; without it the same
        // pair yields one statement.
        assertEquals(List.of(), sql(columns(column("FQTY", DataType.INT, 10)), columns(column("FQTY", DataType.SMALLINT, 5)), null,
                c -> c.setSourNotSupportSmallint(true)));
        assertEquals(1, sql(columns(column("FQTY", DataType.INT, 10)), columns(column("FQTY", DataType.SMALLINT, 5)), null).size());
    }

    @Test
    void indexesFollowTheDestinationOrTheModel() {
        // The three tables differ only in IDX_A: plain on FID in the source, unique in the
        // destination, and plain on FID DESC in the model.
        Table sour = keyed("PK_A");
        index(sour, "IDX_A", false, "FID");
        Table dest = keyed("PK_A");
        index(dest, "IDX_A", true, "FID");
        Table model = keyed("PK_A");
        index(model, "IDX_A", false, "FID DESC");
        // A changed index is written as one string that drops it through p_DropIdx and then
        // creates it again.
        String toDest = "/* index: do not match. sour:'IDX_A UNIQUE (FID)',target:'IDX_A (FID)'. */ \t EXEC p_DropIdx 'IDX_A', 'T_A';"
                + " CREATE UNIQUE INDEX IDX_A ON T_A (FID );";
        String toModel = "/* index: do not match. sour:'IDX_A (FID DESC)',target:'IDX_A (FID)'. */ \t EXEC p_DropIdx 'IDX_A', 'T_A';"
                + " CREATE INDEX IDX_A ON T_A (FID  DESC );";
        assertEquals(List.of(toDest), sql(sour, dest, null));
        // As with columns, a model that differs from both sides adds its own rebuild first.
        assertEquals(List.of(toModel, toDest), sql(sour, dest, model));
        // Passing the source itself as the model adds nothing beyond toDest.
        assertEquals(List.of(toDest), sql(sour, dest, sour));
        // a source-only index is kept when the model has it as it is
        assertEquals(List.of(""), sql(sour, keyed("PK_A"), sour));
    }
}
