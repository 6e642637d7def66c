/*
 * Writes the create statements of a table, its primary key constraint and its indexes: the same
 * statements that TableDiffGenerator writes for a table that is to be added.
 */
package kd.bos.datamodel.pdm.sqlscript;

import kd.bos.datamodel.compare.script.TableDiffConfig;
import kd.bos.datamodel.compare.script.TableDiffGenerator;

public class ScriptGenerator extends TableDiffGenerator {

    private ScriptGenerator() {
        super(new TableDiffConfig());
    }

    public static ScriptGenerator createScriptGenerator() {
        return new ScriptGenerator();
    }
}
