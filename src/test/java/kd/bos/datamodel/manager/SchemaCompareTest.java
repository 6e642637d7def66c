/*
 * Loads examples/schemas.sql, reads the example_template and example_deployed schemas with the
 * PostgreSQL reader, wraps each in a DatabaseModel and compares them once with TableComparator
 * before all tests. The map of differences, keyed by table name, is checked once by type and
 * object name, and once more after TableDiffGenerator turns it into a script per table.
 */
package kd.bos.datamodel.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.datamodel.compare.SqlObjectDifference;
import kd.bos.datamodel.compare.comparator.TableComparator;
import kd.bos.datamodel.compare.script.TableDiffConfig;
import kd.bos.datamodel.compare.script.TableDiffGenerator;
import kd.bos.db.DBType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Compares the README example's two PostgreSQL schemas, read through PgMetaManager, and writes
 * the script that brings the deployed one in line with the template.
 */
class SchemaCompareTest {

    /**
     * Filled once in compareExampleSchemas and read by both tests.
     */
    static Map<String, List<SqlObjectDifference>> differences;

    @BeforeAll
    static void compareExampleSchemas() throws Exception {
        // Runs the example script first, so the two schemas read below are present.
        DBMetaManager.executeDB(TestDatabases.pg(DBType.PostgreSQL, "public"), TestDatabases.read("examples/schemas.sql"));
        IDBMetaManager reader = DBMetaManager.getDBMetaManager(DBType.PostgreSQL);
        DatabaseModel template = new DatabaseModel(DBType.PostgreSQL, reader.queryAllTables(TestDatabases.pg(DBType.PostgreSQL, "example_template")));
        DatabaseModel deployed = new DatabaseModel(DBType.PostgreSQL, reader.queryAllTables(TestDatabases.pg(DBType.PostgreSQL, "example_deployed")));
        // The template goes first and the deployed schema second, so the differences describe what
        // brings the deployed schema in line with the template.
        differences = new TableComparator(template, deployed, new TableDiffConfig()).compare();
    }

    private static List<String> describe(List<SqlObjectDifference> list) {
        // Each difference becomes type:number, naming the source object when there is one and the
        // target object otherwise; sorting fixes the order.
        return list.stream().map(d -> d.getType() + ":" + (d.getSourceObject() != null ? d.getSourceObject() : d.getTargetObject()).getNumber())
                .sorted().collect(Collectors.toList());
    }

    @Test
    void comparesTwoSchemas() {
        assertEquals(List.of("T_CUSTOMER", "T_LOG", "T_ORDER"), differences.keySet().stream().sorted().collect(Collectors.toList()));
        // Type 0 marks an object found only in the template, 1 one found only in the deployed
        // schema, and 2 one in both that differs, as the create, drop and alter statements in the
        // script test confirm.
        assertEquals(List.of("0:T_CUSTOMER"), describe(differences.get("T_CUSTOMER")));
        assertEquals(List.of("1:T_LOG"), describe(differences.get("T_LOG")));
        assertEquals(List.of("0:FDATE", "0:IDX_ORDER_NUMBER", "1:FOLD", "2:FNUMBER", "2:FQTY"), describe(differences.get("T_ORDER")));
    }

    @Test
    void writesScriptPerTable() {
        // Scripts are keyed by the same table names; a new table is created first, and its key is
        // added as a separate statement.
        Map<String, List<String>> scripts = new TableDiffGenerator(new TableDiffConfig()).generateDiffScript(differences);
        assertEquals(List.of("/* table: target table does not exist */ \t  CREATE TABLE T_CUSTOMER (FID BIGINT NOT NULL,FNAME VARCHAR(100));",
                "/* table: target primary key does not exist */ \t  ALTER TABLE T_CUSTOMER ADD CONSTRAINT PK_CUSTOMER PRIMARY KEY (FID);"),
                scripts.get("T_CUSTOMER"));
        assertEquals(List.of("/* table: target database has extra table */ \t DROP TABLE T_LOG;"), scripts.get("T_LOG"));
        // The script is sorted before comparing, so only its content is checked; the ' ' default
        // appears with its quotes doubled inside the quoted procedure argument.
        assertEquals(List.of("/* column: field length do not match.sour:FNUMBER VARCHAR(50) DEFAULT ' ' NOT NULL, target:FNUMBER VARCHAR(30) DEFAULT ' ' NOT NULL */ \t "
                        + " EXEC p_AlterColumn 'T_ORDER', 'FNUMBER', 'VARCHAR(50)', 'NOT NULL', '0100', ''' ''';",
                "/* column: field length do not match.sour:FQTY DECIMAL(23,10) DEFAULT 0 NULL, target:FQTY DECIMAL(18,2) DEFAULT 0 NULL */ \t "
                        + " EXEC p_AlterColumn 'T_ORDER', 'FQTY', 'DECIMAL(23,10)', 'NULL', '0100', '0';",
                "/* column: target table extra field */ \t  ALTER TABLE T_ORDER DROP COLUMN FOLD;",
                "/* column: target table missing field */ \t  ALTER TABLE T_ORDER ADD (FDATE DATETIME );",
                "/* index: target does not exist */ \t  CREATE INDEX IDX_ORDER_NUMBER ON T_ORDER (FNUMBER );"),
                scripts.get("T_ORDER").stream().sorted().collect(Collectors.toList()));
    }
}
