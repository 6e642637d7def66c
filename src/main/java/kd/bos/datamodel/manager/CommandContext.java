/*
 * Where a metadata manager connects: the database type, which picks the JDBC driver, and the JDBC
 * URL, user and password.
 */
package kd.bos.datamodel.manager;

import kd.bos.db.DBType;

public class CommandContext {

    private final DBType dbType;
    private final String url;
    private final String user;
    private final String pwd;

    public CommandContext(DBType dbType, String url, String user, String pwd) {
        this.dbType = dbType;
        this.url = url;
        this.user = user;
        this.pwd = pwd;
    }

    public DBType getDbType() {
        return dbType;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPwd() {
        return pwd;
    }
}
