/*
 * A table with its columns and indexes in the order they were added, and its primary key. Adding
 * a column or index, or setting the key, makes this table its getTable().
 */
package kd.bos.datamodel.pdm.model;

import java.util.ArrayList;
import java.util.List;

public class Table extends PDMObject {

    private final List<Column> columns = new ArrayList<>();
    private final List<Index> indexes = new ArrayList<>();
    private PrimaryKey primaryKey;

    public Table(String number) {
        super(number);
    }

    public void addColumn(Column column) {
        column.setTable(this);
        columns.add(column);
    }

    public List<Column> getColumns() {
        return columns;
    }

    public void addIndex(Index index) {
        index.setTable(this);
        indexes.add(index);
    }

    public List<Index> getIndexes() {
        return indexes;
    }

    public PrimaryKey getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKey primaryKey) {
        if (primaryKey != null) {
            primaryKey.setTable(this);
        }
        this.primaryKey = primaryKey;
    }
}
