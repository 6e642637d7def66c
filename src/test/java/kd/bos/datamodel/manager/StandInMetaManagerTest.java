/*
 * Reads Oracle, DM, OceanBase Oracle-mode, YasDB and SQL Server catalogs through each server's
 * reader. TestDatabases.pgSchema loads a dictionary script from stubs/ followed by rows that
 * describe one order table. Each test takes the single returned table and compares its column, key
 * and index strings with the expected mapping onto the common model. The Oracle and OceanBase
 * tests also read again with setIgnoreUnicode(true), and the Oracle test ends by adding a RAW
 * column, which makes the read fail with IllegalArgumentException.
 */
package kd.bos.datamodel.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.Table;
import kd.bos.db.DBType;

import org.junit.jupiter.api.Test;

/**
 * Reads Oracle, DM, OceanBase, YasDB and SQL Server schemas, described as rows of the stand-in
 * dictionaries in stubs/, through each server's reader and JDBC driver class.
 */
class StandInMetaManagerTest {

    /**
     * The dictionary script comes first and the rows follow it, so the INSERTs target the tables
     * the script defines; all three Oracle-family readers use the same script.
     */
    private static CommandContext oracleFamily(DBType dbType, String schema, String rows) throws Exception {
        return TestDatabases.pgSchema(dbType, schema, TestDatabases.read("stubs/oracle_dictionary.sql") + rows);
    }

    /**
     * Fails unless exactly one table came back, which also proves that the extra tables in each
     * catalog were left out.
     */
    private static Table onlyTable(Collection<Table> tables) {
        assertEquals(1, tables.size());
        return tables.iterator().next();
    }

    /**
     * Column::toString gives name, type, default and NULL or NOT NULL, as the expected lists show.
     */
    private static List<String> columns(Table table) {
        return table.getColumns().stream().map(Column::toString).collect(Collectors.toList());
    }

    /**
     * Index::toString gives the name, UNIQUE when set, then the columns in order, with DESC where
     * descending.
     */
    private static List<String> indexes(Table table) {
        return table.getIndexes().stream().map(Index::toString).collect(Collectors.toList());
    }

    @Test
    void readsOracleSchema() throws Exception {
        // Each USER_TAB_COLUMNS row ends with the nullable flag, the default text and the
        // position, matching the NULL, NOT NULL and defaults expected below. The extra
        // USER_TAB_COLS row gives SYS_NC00011$ the quoted text "FDATE" as its default, and
        // IDX_ORA_ORDER is typed FUNCTION-BASED NORMAL.
        CommandContext ctx = oracleFamily(DBType.Oracle, "dm_oracle_stub",
                "INSERT INTO USER_TABLES VALUES ('T_ORA_ORDER'), ('T_TEST_ORA');"
                + "INSERT INTO USER_TAB_COLUMNS VALUES"
                + " ('T_ORA_ORDER', 'FID', 'NUMBER', 22, 0, 19, 0, 'N', NULL, 1),"
                + " ('T_ORA_ORDER', 'FSEQ', 'NUMBER', 22, 0, 10, 0, 'N', '0 ', 2),"
                + " ('T_ORA_ORDER', 'FSTATUS', 'NUMBER', 22, 0, 5, 0, 'Y', 'NULL', 3),"
                + " ('T_ORA_ORDER', 'FQTY', 'NUMBER', 22, 0, 23, 10, 'N', '0', 4),"
                + " ('T_ORA_ORDER', 'FNUMBER', 'VARCHAR2', 50, 50, NULL, NULL, 'N', ''' ''', 5),"
                + " ('T_ORA_ORDER', 'FNAME', 'NVARCHAR2', 200, 100, NULL, NULL, 'Y', NULL, 6),"
                + " ('T_ORA_ORDER', 'FCODE', 'NCHAR', 2, 1, NULL, NULL, 'Y', NULL, 7),"
                + " ('T_ORA_ORDER', 'FNOTE', 'NCLOB', 86, 0, NULL, NULL, 'Y', NULL, 8),"
                + " ('T_ORA_ORDER', 'FDATE', 'DATE', 7, 0, NULL, NULL, 'Y', 'SYSDATE', 9),"
                + " ('T_ORA_ORDER', 'FBEGIN', 'DATE', 7, 0, NULL, NULL, 'Y', 'TO_DATE(''2020-01-01 00:00:00'', ''YYYY-MM-DD HH24:MI:SS'')', 10),"
                + " ('T_ORA_ORDER', 'FTIME', 'TIMESTAMP(6)', 11, 0, NULL, 6, 'Y', NULL, 11),"
                + " ('T_TEST_ORA', 'FID', 'NUMBER', 22, 0, 10, 0, 'N', NULL, 1);"
                + "INSERT INTO USER_TAB_COLS SELECT TABLE_NAME, COLUMN_NAME, DATA_DEFAULT FROM USER_TAB_COLUMNS;"
                + "INSERT INTO USER_TAB_COLS VALUES ('T_ORA_ORDER', 'SYS_NC00011$', '\"FDATE\"');"
                + "INSERT INTO USER_COL_COMMENTS VALUES ('T_ORA_ORDER', 'FNUMBER', 'order number');"
                // the same table in another schema that the user can read
                + "INSERT INTO ALL_COL_COMMENTS VALUES ('T_ORA_ORDER', 'FNUMBER', 'order number'), ('T_ORA_ORDER', 'FNUMBER', 'other');"
                + "INSERT INTO USER_CONSTRAINTS VALUES ('PK_ORA_ORDER', 'P');"
                + "INSERT INTO USER_CONS_COLUMNS VALUES ('PK_ORA_ORDER', 'T_ORA_ORDER', 'FID', 1);"
                + "INSERT INTO USER_INDEXES VALUES ('PK_ORA_ORDER', 'T_ORA_ORDER', 'NORMAL', 'UNIQUE'),"
                + " ('IDX_ORA_ORDER', 'T_ORA_ORDER', 'FUNCTION-BASED NORMAL', 'NONUNIQUE');"
                + "INSERT INTO USER_IND_COLUMNS VALUES ('PK_ORA_ORDER', 'T_ORA_ORDER', 'FID', 1, 'ASC'),"
                + " ('IDX_ORA_ORDER', 'T_ORA_ORDER', 'FNUMBER', 1, 'ASC'), ('IDX_ORA_ORDER', 'T_ORA_ORDER', 'SYS_NC00011$', 2, 'DESC');");

        // NUMBER maps through its precision and scale: 19 gives BIGINT, 10 INT, 5 SMALLINT, and 23
        // with 10 gives DECIMAL(23,10); NVARCHAR2 takes its character length, 100, rather than its
        // byte length, 200.
        Table table = onlyTable(DBMetaManager.getDBMetaManager(DBType.Oracle).queryAllTables(ctx));
        // Defaults are trimmed ('0 ' becomes 0), the text NULL counts as no default, SYSDATE
        // becomes getdate(), a TO_DATE call is reduced to its date text, and TIMESTAMP(6) reads as
        // DATETIME.
        assertEquals(List.of("FID BIGINT NOT NULL", "FSEQ INT DEFAULT 0 NOT NULL", "FSTATUS SMALLINT NULL",
                "FQTY DECIMAL(23,10) DEFAULT 0 NOT NULL", "FNUMBER VARCHAR(50) DEFAULT ' ' NOT NULL", "FNAME NVARCHAR(100) NULL",
                "FCODE NCHAR(1) NULL", "FNOTE NCLOB NULL", "FDATE DATETIME DEFAULT getdate() NULL",
                "FBEGIN DATETIME DEFAULT 2020-01-01 00:00:00 NULL", "FTIME DATETIME NULL"), columns(table));
        // Only one comment is taken, although ALL_COL_COMMENTS holds a second row for the same
        // column.
        assertEquals("order number", table.getColumns().get(4).getComment());
        assertEquals("PK_ORA_ORDER PRIMARY KEY (FID)", table.getPrimaryKey().toString());
        // the key's own index is left out; the descending column is named back through USER_TAB_COLS
        assertEquals(List.of("IDX_ORA_ORDER (FNUMBER,FDATE DESC)"), indexes(table));

        // With setIgnoreUnicode(true) the NVARCHAR, NCHAR and NCLOB columns read as VARCHAR, CHAR
        // and CLOB, keeping their lengths.
        IDBMetaManager ignoreUnicode = DBMetaManager.getDBMetaManager(DBType.Oracle);
        ignoreUnicode.setIgnoreUnicode(true);
        assertEquals(List.of("FNAME VARCHAR(100) NULL", "FCODE CHAR(1) NULL", "FNOTE CLOB NULL"),
                columns(onlyTable(ignoreUnicode.queryAllTables(ctx))).subList(5, 8));

        // A column whose type has no mapping fails the whole read, and the message names that
        // type.
        DBMetaManager.executeDB(ctx, "INSERT INTO USER_TAB_COLUMNS VALUES ('T_ORA_ORDER', 'FRAW', 'RAW', 16, 0, NULL, NULL, 'Y', NULL, 12)");
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> DBMetaManager.getDBMetaManager(DBType.Oracle).queryAllTables(ctx));
        assertTrue(error.getMessage().contains("RAW"));
    }

    @Test
    void readsDmSchema() throws Exception {
        // DM rows use DM's own type names, and IDX_DM_ORDER is marked unique over two columns.
        CommandContext ctx = oracleFamily(DBType.DM, "dm_dm_stub",
                "INSERT INTO USER_TABLES VALUES ('T_DM_ORDER');"
                + "INSERT INTO USER_TAB_COLUMNS VALUES"
                + " ('T_DM_ORDER', 'FID', 'BIGINT', 8, 0, 19, 0, 'N', NULL, 1),"
                + " ('T_DM_ORDER', 'FSTATUS', 'INT', 4, 0, 10, 0, 'Y', 'NULL', 2),"
                + " ('T_DM_ORDER', 'FQTY', 'NUMBER', 23, 0, 23, 10, 'N', '0', 3),"
                + " ('T_DM_ORDER', 'FNAME', 'VARCHAR2', 50, 50, NULL, NULL, 'N', ''' ''', 4),"
                + " ('T_DM_ORDER', 'FNOTE', 'TEXT', 2147483647, 0, NULL, NULL, 'Y', NULL, 5),"
                + " ('T_DM_ORDER', 'FDATE', 'TIMESTAMP', 8, 0, 26, 6, 'Y', ' SYSDATE ', 6);"
                + "INSERT INTO USER_COL_COMMENTS VALUES ('T_DM_ORDER', 'FNAME', 'name');"
                + "INSERT INTO ALL_COL_COMMENTS VALUES ('T_DM_ORDER', 'FNAME', 'name'), ('T_DM_ORDER', 'FNAME', 'other');"
                + "INSERT INTO USER_CONSTRAINTS VALUES ('PK_DM_ORDER', 'P');"
                + "INSERT INTO USER_CONS_COLUMNS VALUES ('PK_DM_ORDER', 'T_DM_ORDER', 'FID', 1);"
                + "INSERT INTO USER_INDEXES VALUES ('PK_DM_ORDER', 'T_DM_ORDER', 'CLUSTER', 'UNIQUE'),"
                + " ('IDX_DM_ORDER', 'T_DM_ORDER', 'NORMAL', 'UNIQUE');"
                + "INSERT INTO USER_IND_COLUMNS VALUES ('PK_DM_ORDER', 'T_DM_ORDER', 'FID', 1, 'ASC'),"
                + " ('IDX_DM_ORDER', 'T_DM_ORDER', 'FNAME', 1, 'ASC'), ('IDX_DM_ORDER', 'T_DM_ORDER', 'FSTATUS', 2, 'ASC');");

        // TEXT reads as NCLOB, the padded ' SYSDATE ' default still becomes getdate(), the
        // TIMESTAMP column reads as DATETIME, and the key's CLUSTER index is left out of the index
        // list.
        Table table = onlyTable(DBMetaManager.getDBMetaManager(DBType.DM).queryAllTables(ctx));
        assertEquals(List.of("FID BIGINT NOT NULL", "FSTATUS INT NULL", "FQTY DECIMAL(23,10) DEFAULT 0 NOT NULL",
                "FNAME VARCHAR(50) DEFAULT ' ' NOT NULL", "FNOTE NCLOB NULL", "FDATE DATETIME DEFAULT getdate() NULL"), columns(table));
        assertEquals("name", table.getColumns().get(3).getComment());
        assertEquals("PK_DM_ORDER PRIMARY KEY (FID)", table.getPrimaryKey().toString());
        // The UNIQUE value from USER_INDEXES shows in the index string, and the columns follow
        // their positions.
        assertEquals(List.of("IDX_DM_ORDER UNIQUE (FNAME,FSTATUS)"), indexes(table));
    }

    @Test
    void readsOceanBaseOracleSchema() throws Exception {
        // The rows mix a NUMBER of precision 10, an NVARCHAR2, a plain VARCHAR, a lower-case
        // 'null' default and a SYSDATE default ending in a newline.
        CommandContext ctx = oracleFamily(DBType.OceanBase_Oracle, "dm_oceanbase_stub",
                "INSERT INTO USER_TABLES VALUES ('T_OB_ORDER');"
                + "INSERT INTO USER_TAB_COLUMNS VALUES"
                + " ('T_OB_ORDER', 'FID', 'NUMBER', 22, 0, 10, 0, 'N', NULL, 1),"
                + " ('T_OB_ORDER', 'FNAME', 'NVARCHAR2', 200, 100, NULL, NULL, 'Y', 'null', 2),"
                + " ('T_OB_ORDER', 'FNUMBER', 'VARCHAR', 30, 30, NULL, NULL, 'Y', NULL, 3),"
                + " ('T_OB_ORDER', 'FDATE', 'DATE', 7, 0, NULL, NULL, 'N', 'SYSDATE\n', 4),"
                + " ('T_OB_ORDER', 'FTIME', 'TIMESTAMP(6)', 11, 0, NULL, 6, 'Y', NULL, 5);"
                + "INSERT INTO USER_COL_COMMENTS VALUES ('T_OB_ORDER', 'FNUMBER', 'number');"
                + "INSERT INTO ALL_COL_COMMENTS VALUES ('T_OB_ORDER', 'FNUMBER', 'number'), ('T_OB_ORDER', 'FNUMBER', 'other');"
                + "INSERT INTO USER_TAB_COLS SELECT TABLE_NAME, COLUMN_NAME, DATA_DEFAULT FROM USER_TAB_COLUMNS;"
                + "INSERT INTO USER_TAB_COLS VALUES ('T_OB_ORDER', 'SYS_NC19$', '\"FDATE\"');"
                + "INSERT INTO USER_CONSTRAINTS VALUES ('PK_OB_ORDER', 'P');"
                + "INSERT INTO USER_CONS_COLUMNS VALUES ('PK_OB_ORDER', 'T_OB_ORDER', 'FID', 1);"
                + "INSERT INTO USER_INDEXES VALUES ('PK_OB_ORDER', 'T_OB_ORDER', 'NORMAL', 'UNIQUE'),"
                + " ('IDX_OB_ORDER', 'T_OB_ORDER', 'NORMAL', 'NONUNIQUE');"
                + "INSERT INTO USER_IND_COLUMNS VALUES ('PK_OB_ORDER', 'T_OB_ORDER', 'FID', 1, 'ASC'),"
                + " ('IDX_OB_ORDER', 'T_OB_ORDER', 'SYS_NC19$', 1, 'DESC');");

        // A NUMBER of precision 10 reads as INT, the lower-case null default is dropped, and the
        // trailing newline is trimmed before SYSDATE becomes getdate().
        Table table = onlyTable(DBMetaManager.getDBMetaManager(DBType.OceanBase_Oracle).queryAllTables(ctx));
        assertEquals(List.of("FID INT NOT NULL", "FNAME NVARCHAR(100) NULL", "FNUMBER VARCHAR(30) NULL",
                "FDATE DATETIME DEFAULT getdate() NOT NULL", "FTIME DATETIME NULL"), columns(table));
        assertEquals("number", table.getColumns().get(2).getComment());
        assertEquals("PK_OB_ORDER PRIMARY KEY (FID)", table.getPrimaryKey().toString());
        // The index's only column is SYS_NC19$, which is named back as FDATE DESC through its
        // USER_TAB_COLS default.
        assertEquals(List.of("IDX_OB_ORDER (FDATE DESC)"), indexes(table));

        IDBMetaManager ignoreUnicode = DBMetaManager.getDBMetaManager(DBType.OceanBase_Oracle);
        ignoreUnicode.setIgnoreUnicode(true);
        // With ignoreUnicode, FNAME reads as VARCHAR(100) here too.
        assertEquals("FNAME VARCHAR(100) NULL", columns(onlyTable(ignoreUnicode.queryAllTables(ctx))).get(1));
    }

    @Test
    void readsYasDbSchema() throws Exception {
        // No USER_TABLES rows are inserted here, yet T_YAS_ORDER is read, and TEMP_YAS is left
        // out; the uniqueness field of USER_INDEXES holds Y.
        CommandContext ctx = oracleFamily(DBType.YasDB, "dm_yasdb_stub",
                "INSERT INTO USER_TAB_COLUMNS VALUES"
                + " ('T_YAS_ORDER', 'FID', 'INTEGER', 4, 0, NULL, NULL, 'N', NULL, 1),"
                + " ('T_YAS_ORDER', 'FQTY', 'NUMBER', 22, 0, 23, 10, 'N', '0', 2),"
                + " ('T_YAS_ORDER', 'FNAME', 'VARCHAR', 200, 50, NULL, NULL, 'Y', 'NULL', 3),"
                + " ('T_YAS_ORDER', 'FDATE', 'TIMESTAMP', 8, 0, NULL, 6, 'Y', 'LOCALTIMESTAMP', 4),"
                + " ('TEMP_YAS', 'FID', 'INTEGER', 4, 0, NULL, NULL, 'N', NULL, 1);"
                + "INSERT INTO USER_COL_COMMENTS VALUES ('T_YAS_ORDER', 'FNAME', 'name');"
                + "INSERT INTO USER_CONSTRAINTS VALUES ('PK_YAS_ORDER', 'P');"
                + "INSERT INTO USER_CONS_COLUMNS VALUES ('PK_YAS_ORDER', 'T_YAS_ORDER', 'FID', 1);"
                + "INSERT INTO USER_INDEXES VALUES ('PK_YAS_ORDER', 'T_YAS_ORDER', 'NORMAL', 'Y'),"
                + " ('IDX_YAS_ORDER', 'T_YAS_ORDER', 'NORMAL', 'Y');"
                + "INSERT INTO USER_IND_COLUMNS VALUES ('PK_YAS_ORDER', 'T_YAS_ORDER', 'FID', 1, 'ASC'),"
                + " ('IDX_YAS_ORDER', 'T_YAS_ORDER', 'FNAME', 1, 'ASC'), ('IDX_YAS_ORDER', 'T_YAS_ORDER', 'FDATE', 2, 'DESC');");

        // INTEGER without a precision reads as INT with precision 10, VARCHAR takes the character
        // length 50 over 200, the NULL default is dropped, and LOCALTIMESTAMP becomes getdate().
        Table table = onlyTable(DBMetaManager.getDBMetaManager(DBType.YasDB).queryAllTables(ctx));
        assertEquals(List.of("FID INT NOT NULL", "FQTY DECIMAL(23,10) DEFAULT 0 NOT NULL", "FNAME VARCHAR(50) NULL",
                "FDATE DATETIME DEFAULT getdate() NULL"), columns(table));
        assertEquals(10, table.getColumns().get(0).getPrecision());
        assertEquals("name", table.getColumns().get(2).getComment());
        assertEquals("PK_YAS_ORDER PRIMARY KEY (FID)", table.getPrimaryKey().toString());
        // Y in the uniqueness field reads as UNIQUE, and FDATE keeps its DESC order.
        assertEquals(List.of("IDX_YAS_ORDER UNIQUE (FNAME,FDATE DESC)"), indexes(table));
    }

    @Test
    void readsSqlServerSchema() throws Exception {
        // The catalog is built in a schema named sys, and rows link by object id: 101 is
        // T_SS_ORDER, 102 the excluded T_SS_ORDER_R3, and 201 to 204 are default objects that
        // columns name in their last field.
        CommandContext ctx = TestDatabases.pgSchema(DBType.SQLServer, "sys", TestDatabases.read("stubs/sqlserver_catalog.sql")
                + "INSERT INTO sys.objects VALUES (101, 'T_SS_ORDER', 'U'), (102, 'T_SS_ORDER_R3', 'U'), (201, 'DF_SS_COUNT', 'D'),"
                + " (202, 'DF_SS_DATE', 'D'), (203, 'DF_SS_NUMBER', 'D'), (204, 'DF_SS_QTY', 'D');"
                + "INSERT INTO sys.tables VALUES (101, 'T_SS_ORDER'), (102, 'T_SS_ORDER_R3');"
                + "INSERT INTO sys.types VALUES (56, 'int'), (231, 'nvarchar'), (167, 'varchar'), (106, 'decimal'), (61, 'datetime');"
                + "INSERT INTO sys.columns VALUES (101, 'FID', 1, 56, 4, 10, 0, false, 0),"
                + " (101, 'FNAME', 2, 231, 100, 0, 0, true, 0), (101, 'FNUMBER', 3, 167, 30, 0, 0, false, 203),"
                + " (101, 'FCOUNT', 4, 56, 4, 10, 0, false, 201), (101, 'FQTY', 5, 106, 13, 23, 10, false, 204),"
                + " (101, 'FDATE', 6, 61, 8, 23, 3, true, 202), (102, 'FID', 1, 56, 4, 10, 0, false, 0);"
                + "INSERT INTO sys.syscomments VALUES (201, '((0))'), (202, '(getdate())'), (203, '('''')'), (204, '((1.))');"
                + "INSERT INTO sys.extended_properties VALUES (1, 101, 2, 'name');"
                + "INSERT INTO sys.indexes VALUES (101, 1, 'PK_SS_ORDER', 1, true, true), (101, 2, 'IDX_SS_ORDER', 2, false, false);"
                + "INSERT INTO sys.index_columns VALUES (101, 1, 1, 1, false, false), (101, 2, 1, 6, true, false),"
                + " (101, 2, 2, 3, false, false), (101, 2, 3, 2, false, true);");

        // Defaults come from sys.syscomments with the outer parentheses removed: ((0)) gives 0,
        // ((1.)) gives 1, and ('') gives ''. The nvarchar byte length of 100 reads as
        // NVARCHAR(50).
        Table table = onlyTable(DBMetaManager.getDBMetaManager(DBType.SQLServer).queryAllTables(ctx));
        assertEquals(List.of("FID INT NOT NULL", "FNAME NVARCHAR(50) NULL", "FNUMBER VARCHAR(30) DEFAULT '' NOT NULL",
                "FCOUNT INT DEFAULT 0 NOT NULL", "FQTY DECIMAL(23,10) DEFAULT 1 NOT NULL", "FDATE DATETIME DEFAULT getdate() NULL"),
                columns(table));
        // The extended property on column 2 of object 101 becomes FNAME's comment.
        assertEquals("name", table.getColumns().get(1).getComment());
        // The clustered flag on the key's sys.indexes row shows as CLUSTERED in the key string.
        assertEquals("PK_SS_ORDER PRIMARY KEY CLUSTERED (FID)", table.getPrimaryKey().toString());
        // FNAME is an included column of IDX_SS_ORDER, not one of its keys
        assertEquals(List.of("IDX_SS_ORDER (FDATE DESC,FNUMBER)"), indexes(table));
    }
}
