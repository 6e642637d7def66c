/*
 * Recreates three tables on the MySQL server named in TestDatabases through
 * DBMetaManager.executeDB, then reads the database back with the MySQL reader's queryAllTables.
 * The test checks how the column types, nullability, defaults, comments, primary key and secondary
 * indexes of the order table are mapped onto the Table model, and that the two tables named by the
 * excluded patterns are not returned.
 */
package kd.bos.datamodel.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.Table;
import kd.bos.db.DBType;

import org.junit.jupiter.api.Test;

/**
 * MariaDB stands in for MySQL here, read through the MySQL driver.
 */
class MySqlMetaManagerTest {

    @Test
    void readsMySqlSchema() throws Exception {
        // CommandContext carries the database type, URL and credentials that every DBMetaManager
        // call here takes.
        CommandContext ctx = new CommandContext(DBType.MySQL, TestDatabases.MYSQL_URL, TestDatabases.MYSQL_USER, TestDatabases.MYSQL_PASSWORD);
        for (String table : List.of("T_MY_ORDER", "T_TEST_MY", "T_MY_R2")) {
            // Dropping first lets the test run again against the same database.
            DBMetaManager.executeDB(ctx, "DROP TABLE IF EXISTS " + table);
        }
        // The order table covers a two-column key, a unique index, a two-column index, a commented
        // column, and LONGTEXT and LONGBLOB columns.
        DBMetaManager.executeDB(ctx, "CREATE TABLE T_MY_ORDER (FID BIGINT NOT NULL, FSEQ INT NOT NULL,"
                + " FSTATUS SMALLINT DEFAULT -1, FNUMBER VARCHAR(50) NOT NULL COMMENT 'order number', FCODE CHAR(1),"
                + " FQTY DECIMAL(23,10) NOT NULL DEFAULT 0, FNOTE LONGTEXT, FDATE DATETIME DEFAULT CURRENT_TIMESTAMP,"
                + " FDATA LONGBLOB, PRIMARY KEY (FID, FSEQ), UNIQUE KEY IDX_MY_ORDER_NUMBER (FNUMBER),"
                + " KEY IDX_MY_ORDER_DATE (FDATE, FSTATUS))");
        // T_TEST_MY and T_MY_R2 exist only so the test can show the reader leaves them out.
        DBMetaManager.executeDB(ctx, "CREATE TABLE T_TEST_MY (FID INT)");
        DBMetaManager.executeDB(ctx, "CREATE TABLE T_MY_R2 (FID INT)");

        Collection<Table> tables = DBMetaManager.getDBMetaManager(DBType.MySQL).queryAllTables(ctx);
        // Only T_MY_ORDER starts with T_MY among the returned tables, so findFirst picks it.
        Table table = tables.stream().filter(t -> t.getNumber().startsWith("T_MY")).findFirst().get();
        assertEquals(List.of("T_MY_ORDER"), tables.stream().map(Table::getNumber).filter(n -> n.startsWith("T_")).collect(Collectors.toList()));
        // Each string is the column number, its type text and isAllowNull; LONGTEXT reads as CLOB
        // and LONGBLOB as BLOB.
        assertEquals(List.of("FID BIGINT false", "FSEQ INT false", "FSTATUS SMALLINT true", "FNUMBER VARCHAR(50) false",
                "FCODE CHAR(1) true", "FQTY DECIMAL(23,10) false", "FNOTE CLOB true", "FDATE DATETIME true", "FDATA BLOB true"),
                table.getColumns().stream().map(c -> c.getNumber() + " " + c.getDataTypeText() + " " + c.isAllowNull())
                        .collect(Collectors.toList()));
        // MariaDB writes the defaults of nullable columns as NULL and current_timestamp(), MySQL
        // writes none and CURRENT_TIMESTAMP: only the defaults both write alike are checked
        assertNull(table.getColumns().get(0).getColDefault());
        assertNull(table.getColumns().get(3).getColDefault());
        assertEquals("-1", table.getColumns().get(2).getColDefault().getValue());
        assertEquals("0.0000000000", table.getColumns().get(5).getColDefault().getValue());
        assertEquals("order number", table.getColumns().get(3).getComment());
        // The BIGINT column reports a length of 8.
        assertEquals(8, table.getColumns().get(0).getLength());
        // The key keeps the server's own name PRIMARY, since the table declares no key name.
        assertEquals("PRIMARY", table.getPrimaryKey().getNumber());
        assertEquals(List.of("FID", "FSEQ"), table.getPrimaryKey().getColNumbers());
        // the PRIMARY index is the key's own and is not listed
        assertEquals(List.of("IDX_MY_ORDER_DATE (FDATE,FSTATUS)", "IDX_MY_ORDER_NUMBER UNIQUE (FNUMBER)"),
                table.getIndexes().stream().map(Index::toString).collect(Collectors.toList()));
    }
}
