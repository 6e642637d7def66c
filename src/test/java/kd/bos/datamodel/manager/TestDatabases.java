package kd.bos.datamodel.manager;

import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.db.DBType;

/**
 * Where the tests connect: environment variables whose defaults point at this machine's
 * PostgreSQL and MariaDB.
 */
final class TestDatabases {

    static final String PG_URL = env("PG_URL", "jdbc:postgresql://127.0.0.1:5432/test");
    static final String PG_USER = env("PG_USER", "postgres");
    static final String PG_PASSWORD = env("PG_PASSWORD", "");
    static final String MYSQL_URL = env("MYSQL_URL", "jdbc:mysql://127.0.0.1:3306/test");
    static final String MYSQL_USER = env("MYSQL_USER", "root");
    static final String MYSQL_PASSWORD = env("MYSQL_PASSWORD", "");

    private TestDatabases() {
    }

    private static String env(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /**
     * A context of the given type on a schema of the test PostgreSQL.
     */
    static CommandContext pg(DBType dbType, String schema) {
        return new CommandContext(dbType, PG_URL + (PG_URL.contains("?") ? "&" : "?") + "currentSchema=" + schema, PG_USER, PG_PASSWORD);
    }

    /**
     * A context of the given type on a PostgreSQL schema, which is dropped and made anew; the
     * statements then run in it.
     */
    static CommandContext pgSchema(DBType dbType, String schema, String sql) throws Exception {
        DBMetaManager.executeDB(pg(DBType.PostgreSQL, "public"), "DROP SCHEMA IF EXISTS " + schema + " CASCADE; CREATE SCHEMA " + schema);
        DBMetaManager.executeDB(pg(DBType.PostgreSQL, schema), sql);
        return pg(dbType, schema);
    }

    /**
     * A file of the project, by its path from the project's root.
     */
    static String read(String path) throws Exception {
        return Files.readString(Path.of(path));
    }
}
