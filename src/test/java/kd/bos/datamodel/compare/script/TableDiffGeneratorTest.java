/*
 * Checks the exact statements TableDiffGenerator writes when tables, columns, indexes and primary
 * keys are added, dropped or modified. Each case wraps one SqlObjectDifference, built as source,
 * target and type, in a map under T_A and expects exactly one table of statements back. Most
 * statements are a comment on what differs, then a tab, then the SQL.
 */
package kd.bos.datamodel.compare.script;

import static kd.bos.datamodel.TestModels.column;
import static kd.bos.datamodel.TestModels.index;
import static kd.bos.datamodel.TestModels.primaryKey;
import static kd.bos.datamodel.TestModels.table;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.datamodel.compare.SqlObjectDifference;
import kd.bos.datamodel.compare.SqlObjectDifference.DifferenceType;
import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.PDMObject;
import kd.bos.datamodel.pdm.model.PrimaryKey;
import kd.bos.datamodel.pdm.model.Table;

import org.junit.jupiter.api.Test;

class TableDiffGeneratorTest {

    private static List<String> script(PDMObject source, PDMObject target, DifferenceType type) {
        return script(new SqlObjectDifference(source, target, type));
    }

    /**
     * The statements written for the difference, filed under the table of its object.
     */
    private static List<String> script(SqlObjectDifference difference) {
        Map<String, List<String>> scripts = new TableDiffGenerator(new TableDiffConfig()).generateDiffScript(Map.of("T_A", List.of(difference)));
        assertEquals(1, scripts.size());
        return scripts.values().iterator().next();
    }

    /**
     * Lower-case names with a default of ' '; adding the column to a t_a table sets its
     * getTable(), which the p_AlterColumn calls quote as 't_a'.
     */
    private static Column name() {
        Column column = column("fname", DataType.NVARCHAR, 50);
        column.setAllowNull(false);
        column.setDefaultValue("' '");
        table("t_a", column);
        return column;
    }

    @Test
    void createsAndDropsTables() {
        // fid is BIGINT with precision 19, which the create text writes as bare BIGINT.
        Table table = table("t_a", column("fid", DataType.BIGINT, 19), name());
        table.getColumns().get(0).setAllowNull(false);
        primaryKey(table, "pk_t_a", "fid");
        index(table, "idx_t_a", true, "fname", "fid DESC");
        // Adding a table writes the table, then its key, then its index; names are upper-cased,
        // and a descending column comes out as FID  DESC with two spaces.
        assertEquals(List.of("/* table: target table does not exist */ \t  CREATE TABLE T_A (FID BIGINT NOT NULL,FNAME NVARCHAR(50) DEFAULT ' ' NOT NULL);",
                "/* table: target primary key does not exist */ \t  ALTER TABLE T_A ADD CONSTRAINT PK_T_A PRIMARY KEY (FID);",
                "/* table: target index does not exist */ \t  CREATE UNIQUE INDEX IDX_T_A ON T_A (FNAME ,FID  DESC );"),
                script(table, null, DifferenceType.ADD));
        // Dropping a table writes only DROP TABLE, with nothing for its key or index.
        assertEquals(List.of("/* table: target database has extra table */ \t DROP TABLE T_A;"), script(null, table, DifferenceType.DROP));
    }

    /**
     * Source and target are separate fresh columns and only the target changes; the first
     * statement is returned.
     */
    private static String modify(Consumer<Column> change) {
        Column target = name();
        change.accept(target);
        return script(name(), target, DifferenceType.MODIFY).get(0);
    }

    @Test
    void writesColumnChangesWithTheirFlags() {
        assertEquals(List.of("/* column: target table missing field */ \t  ALTER TABLE T_A ADD (FNAME NVARCHAR(50) DEFAULT ' ' NOT NULL );"),
                script(name(), null, DifferenceType.ADD));
        assertEquals(List.of("/* column: target table extra field */ \t  ALTER TABLE T_A DROP COLUMN FNAME;"), script(null, name(), DifferenceType.DROP));

        // The fourth p_AlterColumn argument flags type, length, null and default in that order: a
        // type change sets all four (1111), length plus default gives 0101, and the null flag
        // alone gives 0010. Type, null text and default come from the source, with the default ' '
        // quoted again as ''' '''.
        assertEquals("/* column: field types do not match.sour:fname NVARCHAR(50) DEFAULT ' ' NOT NULL, target:fname VARCHAR(50) DEFAULT ' ' NOT NULL */ \t "
                + " EXEC p_AlterColumn 't_a', 'FNAME', 'NVARCHAR(50)', 'NOT NULL', '1111', ''' ''';", modify(c -> c.setDataType(DataType.VARCHAR)));
        assertEquals("/* column: field length,default do not match.sour:fname NVARCHAR(50) DEFAULT ' ' NOT NULL, target:fname NVARCHAR(20) NOT NULL */ \t "
                + " EXEC p_AlterColumn 't_a', 'FNAME', 'NVARCHAR(50)', 'NOT NULL', '0101', ''' ''';", modify(c -> {
                    c.setLength(20);
                    c.setDefaultValue(null);
                }));
        assertEquals("/* column: field allownull do not match.sour:fname NVARCHAR(50) DEFAULT ' ' NOT NULL, target:fname NVARCHAR(50) DEFAULT ' ' NULL */ \t "
                + " EXEC p_AlterColumn 't_a', 'FNAME', 'NVARCHAR(50)', 'NOT NULL', '0010', ''' ''';", modify(c -> c.setAllowNull(true)));

        Column target = name();
        Column source = name();
        source.setDefaultValue(null);
        // With no source default the last argument is the bare word NULL rather than a quoted
        // text.
        assertEquals(List.of("/* column: field default do not match.sour:fname NVARCHAR(50) NOT NULL, target:fname NVARCHAR(50) DEFAULT ' ' NOT NULL */ \t "
                + " EXEC p_AlterColumn 't_a', 'FNAME', 'NVARCHAR(50)', 'NOT NULL', '0001', 'NULL';"), script(source, target, DifferenceType.MODIFY));
        // an unchanged column writes nothing
        assertEquals(List.of(), script(name(), name(), DifferenceType.MODIFY));
    }

    @Test
    void writesIndexChanges() {
        Table table = table("t_a", column("fa", DataType.INT, 10));
        // Both indexes share the name idx_a; the source is descending and non-unique, the target
        // ascending and unique.
        Index source = index(table, "idx_a", false, "fa DESC");
        Index target = index(table, "idx_a", true, "fa");
        assertEquals(List.of("/* index: target does not exist */ \t  CREATE INDEX IDX_A ON T_A (FA  DESC );"), script(source, null, DifferenceType.ADD));
        assertEquals(List.of("/* index: target table extra index */ \t EXEC p_DropIdx 'IDX_A', 'T_A';"), script(null, target, DifferenceType.DROP));
        // A modified index is dropped through p_DropIdx and created again from the source, both in
        // one string after the comment, which quotes each index's toString.
        assertEquals(List.of("/* index: do not match. sour:'idx_a (fa DESC)',target:'idx_a UNIQUE (fa)'. */ \t EXEC p_DropIdx 'IDX_A', 'T_A';"
                + " CREATE INDEX IDX_A ON T_A (FA  DESC );"), script(source, target, DifferenceType.MODIFY));
    }

    @Test
    void writesPrimaryKeyChanges() {
        Table table = table("T_A", column("FID", DataType.INT, 10));
        PrimaryKey source = primaryKey(table, "PK_A", "FID", "FSEQ");
        source.setCluster(true);
        // setPrimaryKey replaces the table's key, yet both keys keep the table, which every
        // statement names as T_A.
        PrimaryKey target = primaryKey(table, "PK_OLD", "FID");
        SqlObjectDifference modify = new SqlObjectDifference(source, target, DifferenceType.MODIFY);
        modify.setModelObject(target);
        // The comment quotes the source, target and model toString; p_AlterPK gets the source
        // name, table and columns, and '1' here, where the source key is clustered.
        assertEquals(List.of("/* PK: primary key do not match. sour:'PK_A PRIMARY KEY CLUSTERED (FID,FSEQ)',target:'PK_OLD PRIMARY KEY (FID)',"
                + "model:'PK_OLD PRIMARY KEY (FID)'. */ \t EXEC p_AlterPK 'PK_A', 'T_A', 'FID,FSEQ', '1';"),
                script(modify));
        // Adding a key goes through the same p_AlterPK call, with target and model written as
        // null.
        assertEquals(List.of("/* PK: primary key do not match. sour:'PK_A PRIMARY KEY CLUSTERED (FID,FSEQ)',target:'null',model:'null'. */ \t "
                + "EXEC p_AlterPK 'PK_A', 'T_A', 'FID,FSEQ', '1';"), script(source, null, DifferenceType.ADD));
        // Dropping a key writes only a comment, no statement.
        assertEquals(List.of("/* PK: target table extra pk(PK:'PK_OLD', TABLE:'T_A') */"), script(null, target, DifferenceType.DROP));
    }
}
