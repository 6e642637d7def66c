/*
 * Reads two schemas of one PostgreSQL server into models and prints, table by table, the
 * statements that turn the second into the first. main builds one CommandContext per schema, and
 * read turns each one into a DatabaseModel through the PostgreSQL metadata manager.
 * TableComparator then diffs them with the template as source and the deployed schema as target,
 * and TableDiffGenerator turns each table's differences into statements.
 */
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.datamodel.compare.SqlObjectDifference;
import kd.bos.datamodel.compare.comparator.TableComparator;
import kd.bos.datamodel.compare.script.TableDiffConfig;
import kd.bos.datamodel.compare.script.TableDiffGenerator;
import kd.bos.datamodel.manager.CommandContext;
import kd.bos.datamodel.manager.DBMetaManager;
import kd.bos.datamodel.manager.DatabaseModel;
import kd.bos.datamodel.pdm.model.Table;
import kd.bos.db.DBType;

/**
 * The README's example: reads the schemas example_template and example_deployed of the local
 * PostgreSQL, compares them, and prints the script that brings the deployed one in line.
 */
public class CompareSchemas {

    public static void main(String[] args) throws Exception {
        // Each setting falls back to a local default when its environment variable is unset.
        String url = System.getenv().getOrDefault("PG_URL", "jdbc:postgresql://127.0.0.1:5432/test");
        String user = System.getenv().getOrDefault("PG_USER", "postgres");
        String password = System.getenv().getOrDefault("PG_PASSWORD", "");

        // The schema is picked by appending a currentSchema parameter after a '?', so PG_URL is
        // expected to carry no query string of its own.
        DatabaseModel template = read(new CommandContext(DBType.PostgreSQL, url + "?currentSchema=example_template", user, password));
        DatabaseModel deployed = read(new CommandContext(DBType.PostgreSQL, url + "?currentSchema=example_deployed", user, password));

        TableDiffConfig config = new TableDiffConfig.Builder().build();
        Map<String, List<SqlObjectDifference>> differences = new TableComparator(template, deployed, config).compare();
        new TableDiffGenerator(config).generateDiffScript(differences).forEach((table, script) -> {
            System.out.println("-- " + table);
            script.forEach(System.out::println);
        });
    }

    private static DatabaseModel read(CommandContext ctx) throws Exception {
        Collection<Table> tables = DBMetaManager.getDBMetaManager(DBType.PostgreSQL).queryAllTables(ctx);
        return new DatabaseModel(DBType.PostgreSQL, tables);
    }
}
