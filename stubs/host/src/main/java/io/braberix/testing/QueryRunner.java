// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.testing;

import io.braberix.spi.Plugin;
import io.braberix.spi.PrestoException;
import io.braberix.spi.StandardErrorCode;
import io.braberix.spi.connector.Connector;
import io.braberix.spi.connector.ConnectorFactory;
import io.braberix.spi.connector.ConnectorMetadata;
import io.braberix.spi.connector.ConnectorSession;
import io.braberix.spi.connector.ConnectorTransactionHandle;
import io.braberix.spi.connector.SchemaTableName;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Holds catalogs made from plug-ins, as the engine does, and runs the few statements the tests
 * use; every row comes from the connectors. With a main, it loads the plug-ins on the class path
 * and the catalogs of a folder, then runs the statements read from standard input.
 */
public class QueryRunner
        implements Closeable
{
    private static final Pattern SHOW_SCHEMAS = Pattern.compile("SHOW SCHEMAS FROM (\\w+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHOW_TABLES = Pattern.compile("SHOW TABLES FROM (\\w+)\\.(\\w+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern COUNT_TABLES = Pattern.compile(
            "SELECT count\\(\\*\\) FROM (\\w+)\\.information_schema\\.tables(?: WHERE table_schema != '([^']*)')?", Pattern.CASE_INSENSITIVE);
    private static final Pattern SELECT_LITERAL = Pattern.compile("SELECT (?:'([^']*)'|(-?\\d+))", Pattern.CASE_INSENSITIVE);
    private static final String INFORMATION_SCHEMA = "information_schema";

    private final Map<String, ConnectorFactory> factories = new HashMap<>();
    private final Map<String, Connector> catalogs = new TreeMap<>();

    public void installPlugin(Plugin plugin)
    {
        plugin.getConnectorFactories().forEach(factory -> factories.put(factory.getName(), factory));
    }

    public void createCatalog(String catalogName, String connectorName, Map<String, String> properties)
    {
        ConnectorFactory factory = factories.get(connectorName);
        if (factory == null) {
            throw new IllegalArgumentException("No connector factory named " + connectorName);
        }
        catalogs.put(catalogName.toLowerCase(Locale.ENGLISH), factory.create(catalogName, properties, new TestingConnectorContext()));
    }

    public Connector getConnector(String catalogName)
    {
        Connector connector = catalogs.get(catalogName.toLowerCase(Locale.ENGLISH));
        if (connector == null) {
            throw new PrestoException(StandardErrorCode.NOT_FOUND, "Catalog " + catalogName + " does not exist");
        }
        return connector;
    }

    public ConnectorSession createSession(String catalogName)
    {
        // Every session here carries the user "user" and an empty map of values, so each session
        // property reads as its default; the engine takes the user and the values from the
        // client's session.
        return new TestingConnectorSession("user", getConnector(catalogName).getSessionProperties(), Map.of());
    }

    /**
     * Runs one statement and returns its rows.
     */
    public List<List<Object>> execute(String sql)
    {
        // Statements are matched whole against four regular expressions instead of being parsed,
        // so any other SQL, or one of these with extra clauses or other spacing, ends in
        // NOT_SUPPORTED, whereas the engine parses and plans full SQL.
        String statement = sql.trim().replaceAll(";$", "").trim();
        Matcher matcher = SHOW_SCHEMAS.matcher(statement);
        if (matcher.matches()) {
            List<String> schemas = new ArrayList<>(inTransaction(matcher.group(1), ConnectorMetadata::listSchemaNames));
            schemas.add(INFORMATION_SCHEMA);
            return schemas.stream().sorted().map(List::<Object>of).toList();
        }
        matcher = SHOW_TABLES.matcher(statement);
        if (matcher.matches()) {
            String schema = matcher.group(2).toLowerCase(Locale.ENGLISH);
            return listTables(matcher.group(1)).stream()
                    .filter(table -> table.getSchemaName().equals(schema))
                    .map(table -> List.<Object>of(table.getTableName()))
                    .toList();
        }
        matcher = COUNT_TABLES.matcher(statement);
        if (matcher.matches()) {
            String excluded = matcher.group(2);
            long count = listTables(matcher.group(1)).stream().filter(table -> !table.getSchemaName().equals(excluded)).count();
            return List.of(List.of(count));
        }
        matcher = SELECT_LITERAL.matcher(statement);
        if (matcher.matches()) {
            return List.of(List.of(matcher.group(1) != null ? matcher.group(1) : Long.parseLong(matcher.group(2))));
        }
        throw new PrestoException(StandardErrorCode.NOT_SUPPORTED, "Statement not supported: " + statement);
    }

    private List<SchemaTableName> listTables(String catalogName)
    {
        List<SchemaTableName> tables = new ArrayList<>(inTransaction(catalogName, (metadata, session) -> metadata.listTables(session, Optional.empty())));
        // The information schema shows only a table named tables here, while the engine's
        // information schema also lists columns and further tables.
        tables.add(new SchemaTableName(INFORMATION_SCHEMA, "tables"));
        return tables;
    }

    private <T> T inTransaction(String catalogName, BiFunction<ConnectorMetadata, ConnectorSession, T> action)
    {
        Connector connector = getConnector(catalogName);
        ConnectorTransactionHandle transaction = connector.beginTransaction(true);
        T result = action.apply(connector.getMetadata(transaction), createSession(catalogName));
        connector.commit(transaction);
        return result;
    }

    @Override
    public void close()
    {
        catalogs.values().forEach(Connector::shutdown);
        catalogs.clear();
    }

    public static void main(String[] args)
            throws IOException
    {
        File folder = new File(args.length > 0 ? args[0] : "etc/catalog");
        try (QueryRunner runner = new QueryRunner()) {
            ServiceLoader.load(Plugin.class).forEach(runner::installPlugin);
            File[] files = folder.listFiles((dir, name) -> name.endsWith(".properties"));
            if (files == null) {
                throw new IOException("No catalog folder " + folder);
            }
            Arrays.sort(files);
            for (File file : files) {
                Properties properties = new Properties();
                try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
                    properties.load(reader);
                }
                Map<String, String> config = properties.stringPropertyNames().stream().collect(Collectors.toMap(Function.identity(), properties::getProperty));
                String connectorName = config.remove("connector.name");
                try {
                    runner.createCatalog(file.getName().replaceAll("\\.properties$", ""), connectorName, config);
                }
                catch (RuntimeException e) {
                    // The message is read here, while the plug-in's classes can still be loaded.
                    throw new IllegalStateException("Catalog " + file + " failed to start: " + e.getMessage(), e);
                }
            }
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = input.readLine(); line != null; line = input.readLine()) {
                if (line.isBlank()) {
                    continue;
                }
                try {
                    runner.execute(line).forEach(row -> System.out.println(row.stream().map(String::valueOf).collect(Collectors.joining("\t"))));
                }
                catch (RuntimeException e) {
                    System.out.println("Query failed: " + e.getMessage());
                }
            }
        }
    }
}
