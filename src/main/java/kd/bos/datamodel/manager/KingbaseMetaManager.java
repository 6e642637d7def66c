/*
 * Reads Kingbase metadata entirely through PgMetaManager, adding and overriding nothing.
 */
package kd.bos.datamodel.manager;

public class KingbaseMetaManager extends PgMetaManager {
}
