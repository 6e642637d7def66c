/*
 * Writes the SQL scripts for a set of differences, as lists of statements per table.
 */
package kd.bos.datamodel.compare;

import java.util.List;
import java.util.Map;

public interface IDiffGenerator {

    Map<String, List<String>> generateDiffScript(Map<String, List<SqlObjectDifference>> differenceMap);
}
