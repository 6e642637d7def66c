/*
 * Runs SCHEMA_SQL once into the dm_pg_read schema before all tests, and checks that the PostgreSQL
 * reader, and the Kingbase reader on the same schema, produce the same order table through
 * assertOrderTable. That helper checks names, type mapping, defaults, comments, the two-column key
 * and both indexes. Further tests read with the nested-loop planner option turned off, read a
 * quoted table with a sequence default, check that the factory refuses an unlisted DBType, and run
 * single statements, a batch and a query with a callback through DBMetaManager.
 */
package kd.bos.datamodel.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.datamodel.DMObject;
import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.Table;
import kd.bos.db.DBType;

import org.apache.commons.lang.NotImplementedException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PgMetaManagerTest {

    /**
     * Native PostgreSQL type names are used so that their mapping can be checked: int8, int4,
     * int2, bpchar, numeric, text, timestamp and bytea. The last four tables are named to match
     * the excluded patterns.
     */
    static final String SCHEMA_SQL = "CREATE TABLE t_pg_order ("
            + " fid int8 NOT NULL, fseq int4 NOT NULL, fstatus int2 DEFAULT -1,"
            + " fnumber varchar(50) NOT NULL DEFAULT 'abc', fcode bpchar(1) DEFAULT '0',"
            + " fqty numeric(23,10) NOT NULL DEFAULT 0, fnote text, fdate timestamp DEFAULT LOCALTIMESTAMP, fdata bytea,"
            + " CONSTRAINT pk_pg_order PRIMARY KEY (fid, fseq));"
            + "COMMENT ON COLUMN t_pg_order.fnumber IS 'order number';"
            + "CREATE UNIQUE INDEX idx_pg_order_number ON t_pg_order (fnumber);"
            + "CREATE INDEX idx_pg_order_date ON t_pg_order (fdate, fstatus);"
            + "CREATE TABLE t_test_order (fid int4); CREATE TABLE temp_order (fid int4);"
            + "CREATE TABLE t_order_r2 (fid int4); CREATE TABLE t_order_r3 (fid int4);";

    /**
     * Set once in createSchema and shared by every test in the class.
     */
    static CommandContext ctx;

    @BeforeAll
    static void createSchema() throws Exception {
        ctx = TestDatabases.pgSchema(DBType.PostgreSQL, "dm_pg_read", SCHEMA_SQL);
    }

    @Test
    void readsPostgreSqlSchema() throws Exception {
        assertOrderTable(DBMetaManager.getDBMetaManager(DBType.PostgreSQL).queryAllTables(ctx));
    }

    @Test
    void readsKingbaseThroughThePostgreSqlReader() throws Exception {
        // KingbaseMetaManager reads the same PostgreSQL schema and must yield the same table.
        assertOrderTable(new KingbaseMetaManager().queryAllTables(ctx));
    }

    private static void assertOrderTable(Collection<Table> tables) {
        // the excluded tags leave out T_TEST_%, TEMP_%, %_R2 and %_R3
        assertEquals(List.of("T_PG_ORDER"), names(new ArrayList<>(tables)));
        // The list has just been shown to hold exactly one table, so its first element is
        // T_PG_ORDER.
        Table table = tables.iterator().next();
        assertEquals(List.of("FID", "FSEQ", "FSTATUS", "FNUMBER", "FCODE", "FQTY", "FNOTE", "FDATE", "FDATA"), names(table.getColumns()));
        // Names come back upper-case and types in the common form: int8 as BIGINT, bpchar as CHAR,
        // text as CLOB, bytea as BLOB, timestamp as DATETIME, and LOCALTIMESTAMP as getdate(); a
        // column without a default shows none.
        assertEquals(Arrays.asList("FID BIGINT NOT NULL", "FSEQ INT NOT NULL", "FSTATUS SMALLINT DEFAULT -1 NULL",
                "FNUMBER VARCHAR(50) DEFAULT 'abc' NOT NULL", "FCODE CHAR(1) DEFAULT '0' NULL",
                "FQTY DECIMAL(23,10) DEFAULT 0 NOT NULL", "FNOTE CLOB NULL", "FDATE DATETIME DEFAULT getdate() NULL",
                "FDATA BLOB NULL"), table.getColumns().stream().map(Column::toString).collect(Collectors.toList()));
        Column fid = table.getColumns().get(0);
        // The BIGINT key column reports length 8 and precision 19.
        assertEquals(8, fid.getLength());
        assertEquals(19, fid.getPrecision());
        assertNull(fid.getColDefault());
        assertEquals("order number", table.getColumns().get(3).getComment());

        // The declared lower-case constraint name comes back upper-cased, and the key columns keep
        // their key order.
        assertEquals("PK_PG_ORDER", table.getPrimaryKey().getNumber());
        assertEquals(List.of("FID", "FSEQ"), table.getPrimaryKey().getColNumbers());
        // Index order is not fixed, so the names are sorted before comparing.
        assertEquals(List.of("IDX_PG_ORDER_DATE", "IDX_PG_ORDER_NUMBER"),
                names(table.getIndexes()).stream().sorted().collect(Collectors.toList()));
        for (Index index : table.getIndexes()) {
            // Only IDX_PG_ORDER_NUMBER is unique, and the column list follows from that flag.
            assertEquals(index.getNumber().equals("IDX_PG_ORDER_NUMBER"), index.isUnique());
            assertEquals(index.isUnique() ? List.of("FNUMBER") : List.of("FDATE", "FSTATUS"), index.getColNumbers());
            // Each index refers back to the very Table object that lists it.
            assertSame(table, index.getTable());
        }
    }

    @Test
    void readsKeyColumnsInKeyOrderWhenThePlannerHashJoins() throws Exception {
        // a large catalog makes the planner hash-join pg_attribute, whose rows come in column order
        CommandContext hashJoin = new CommandContext(DBType.PostgreSQL, ctx.getUrl() + "&options=-c%20enable_nestloop=off",
                ctx.getUser(), ctx.getPwd());
        // The option is appended to the connection URL, so under this plan the key columns must
        // still come back as FID, then FSEQ.
        assertOrderTable(DBMetaManager.getDBMetaManager(DBType.PostgreSQL).queryAllTables(hashJoin));
    }

    @Test
    void readsQuotedTableNamesAndSequenceDefaults() throws Exception {
        CommandContext quoted = TestDatabases.pgSchema(DBType.PostgreSQL, "dm_pg_quoted",
                "CREATE TABLE \"T_Pg_Item\" (fid serial NOT NULL); COMMENT ON COLUMN \"T_Pg_Item\".fid IS 'id';");
        Table table = DBMetaManager.getDBMetaManager(DBType.PostgreSQL).queryAllTables(quoted).iterator().next();
        // The serial column's default is kept as PostgreSQL writes it, with the quoted sequence
        // name and the regclass cast, while the column name is upper-cased.
        assertEquals("FID INT DEFAULT nextval('\"T_Pg_Item_fid_seq\"'::regclass) NOT NULL", table.getColumns().get(0).toString());
        assertEquals("id", table.getColumns().get(0).getComment());
    }

    /**
     * Maps any list of DMObject subtypes to their numbers, keeping order.
     */
    static List<String> names(List<? extends DMObject> objects) {
        return objects.stream().map(DMObject::getNumber).collect(Collectors.toList());
    }

    @Test
    void typesTheFactoryDoesNotListAreNotImplemented() {
        // GaussDB is not handled by getDBMetaManager, which raises NotImplementedException.
        assertThrows(NotImplementedException.class, () -> DBMetaManager.getDBMetaManager(DBType.GaussDB));
    }

    @Test
    void executesStatementsAndBatches() throws Exception {
        DBMetaManager.executeDB(ctx, "CREATE TABLE t_pg_batch (fid int4, fname varchar(20))");
        // Two parameter rows give two update counts; the null in the second row is stored as SQL
        // NULL and reads back through getString as null, which the string concatenation prints as
        // null.
        int[] counts = DBMetaManager.executeBatch(ctx, "INSERT INTO t_pg_batch (fid, fname) VALUES (?, ?)",
                List.of(new Object[] {1, "one"}, new Object[] {2, null}));
        assertEquals(2, counts.length);
        // This overload binds the parameter array, hands the ResultSet to the callback and returns
        // what the callback returns.
        List<String> rows = DBMetaManager.executeDB(ctx, "SELECT fid, fname FROM t_pg_batch WHERE fid >= ? ORDER BY fid",
                new Object[] {1}, rs -> {
                    List<String> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getInt("fid") + ":" + rs.getString("fname"));
                    }
                    return list;
                });
        assertEquals(List.of("1:one", "2:null"), rows);
        // For this DROP statement executeDB is expected to return false.
        assertFalse(DBMetaManager.executeDB(ctx, "DROP TABLE t_pg_batch"));
    }
}
