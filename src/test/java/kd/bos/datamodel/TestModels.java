package kd.bos.datamodel;

import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.PrimaryKey;
import kd.bos.datamodel.pdm.model.Table;

/**
 * Builds model objects for the comparison tests as the readers build them.
 */
public final class TestModels {

    private TestModels() {
    }

    /**
     * A nullable column without default; size is the length of a character type and the
     * precision of a number type.
     */
    public static Column column(String number, DataType type, int size) {
        Column column = new Column(number);
        column.setDataType(type);
        column.setLength(type.isCharType() ? size : 0);
        column.setPrecision(type.isNumberType() ? size : 0);
        column.setAllowNull(true);
        return column;
    }

    public static Table table(String number, Column... columns) {
        Table table = new Table(number);
        for (Column column : columns) {
            table.addColumn(column);
        }
        return table;
    }

    public static PrimaryKey primaryKey(Table table, String number, String... cols) {
        PrimaryKey pk = new PrimaryKey(number);
        for (String col : cols) {
            pk.addCol(col);
        }
        table.setPrimaryKey(pk);
        return pk;
    }

    /**
     * An index on the columns; a column written as "NAME DESC" is descending.
     */
    public static Index index(Table table, String number, boolean unique, String... cols) {
        Index index = new Index(number);
        index.setUnique(unique);
        for (String col : cols) {
            index.addColumn(col.replace(" DESC", ""), !col.endsWith(" DESC"));
        }
        table.addIndex(index);
        return index;
    }
}
