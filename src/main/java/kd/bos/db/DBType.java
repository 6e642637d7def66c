/*
 * The database types that the metadata managers and comparators tell apart.
 */
package kd.bos.db;

public enum DBType {
    Oracle,
    SQLServer,
    PostgreSQL,
    MySQL,
    DM,
    GaussDB,
    Vastbase,
    Gbase,
    GaussDB_Oracle,
    OceanBase_Oracle,
    YasDB
}
