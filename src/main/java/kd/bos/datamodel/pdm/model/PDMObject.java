/*
 * Base of the physical model's objects (table, column, index, primary key). A column, index or key
 * records the table it was added to. genDiffSql writes, through TableDiffGenerator, the script that
 * turns source into this object, or creates this object when source is null.
 */
package kd.bos.datamodel.pdm.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.datamodel.DMObject;
import kd.bos.datamodel.compare.SqlObjectDifference;
import kd.bos.datamodel.compare.SqlObjectDifference.DifferenceType;
import kd.bos.datamodel.compare.script.TableDiffConfig;
import kd.bos.datamodel.compare.script.TableDiffGenerator;

public abstract class PDMObject extends DMObject {

    private Table table;

    protected PDMObject(String number) {
        super(number);
    }

    public Table getTable() {
        return table;
    }

    void setTable(Table table) {
        this.table = table;
    }

    public String genDiffSql(PDMObject source) {
        SqlObjectDifference diff = new SqlObjectDifference(this, source, source == null ? DifferenceType.ADD : DifferenceType.MODIFY);
        Map<String, List<String>> scripts = new TableDiffGenerator(new TableDiffConfig())
                .generateDiffScript(Collections.singletonMap(getNumber(), Collections.singletonList(diff)));
        return scripts.values().stream().flatMap(List::stream).collect(Collectors.joining());
    }

    /**
     * equals of columns, indexes and keys compares numbers ignoring case, so the hash does too.
     */
    @Override
    public int hashCode() {
        return getNumber() == null ? 0 : getNumber().toUpperCase().hashCode();
    }

    /**
     * Same names in the same order, ignoring case.
     */
    static boolean namesEqual(List<String> names1, List<String> names2) {
        return names1.size() == names2.size()
                && IntStream.range(0, names1.size()).allMatch(i -> names1.get(i).equalsIgnoreCase(names2.get(i)));
    }
}
