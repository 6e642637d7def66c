/*
 * Holds a database type together with the table models read from it, and reports whether that type
 * supports Unicode column types.
 */
package kd.bos.datamodel.manager;

import java.util.Collection;
import java.util.Collections;

import kd.bos.datamodel.pdm.model.Table;
import kd.bos.db.DBType;

public class DatabaseModel {
	private DBType dbType;
    private Collection<Table> tables;
    
    public DBType getDbType() {
		return dbType;
	}
    
	/**
	 * Returns a read-only view of the stored collection, so later changes to the constructor's
	 * collection still show. A null collection makes this call throw NullPointerException.
	 */
	public Collection<Table> getTables() {
		return Collections.unmodifiableCollection(tables);
	}
	
	public DatabaseModel(DBType dbType, Collection<Table> tables) {
		this.dbType = dbType;
		this.tables = tables;
	}
	
	//oracle, mssql, dm, gaussdb, vastbase, gbase, gaussdb_oracle, oceanbase_oracle支持unicode类型
	public boolean isUnicode() {
		if (dbType == DBType.Oracle ||
				dbType == DBType.SQLServer ||
				dbType == DBType.DM ||
				dbType == DBType.GaussDB ||
				dbType == DBType.Vastbase ||
				dbType == DBType.Gbase ||
				dbType == DBType.GaussDB_Oracle ||
				dbType == DBType.OceanBase_Oracle) {
			return true;
		}
		return false;

	}
}
