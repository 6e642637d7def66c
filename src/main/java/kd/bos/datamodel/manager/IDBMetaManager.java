/*
 * Contract for reading all of a database's table metadata, with a switch for ignoring Unicode
 * types.
 */
package kd.bos.datamodel.manager;

import java.util.Collection;

import kd.bos.datamodel.pdm.model.Table;

public interface IDBMetaManager {
    /**
     * 所有的表信息，包括PK和Index
     */
    Collection<Table> queryAllTables(CommandContext ctx) throws Exception;

    void setIgnoreUnicode(boolean ignoreUnicode);
}
