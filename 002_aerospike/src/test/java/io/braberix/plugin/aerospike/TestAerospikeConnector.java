/*
 * Starts three Aerospike servers once for the whole class and stops them after it. Tests share
 * these servers, so records written by one test stay visible to others, and each test uses its own
 * sets. Each test builds its own connector with AerospikeTesting, passing settings as
 * "property=value". The server builds select the filter kind: 5.2 gets filter expressions and 4.9
 * gets predicate expressions.
 */
package io.braberix.plugin.aerospike;

import io.braberix.spi.connector.ColumnMetadata;
import io.braberix.spi.connector.Connector;
import io.braberix.spi.connector.ConnectorMetadata;
import io.braberix.spi.connector.ConnectorSession;
import io.braberix.spi.predicate.Domain;
import io.braberix.spi.predicate.Range;
import io.braberix.spi.predicate.ValueSet;
import io.braberix.spi.type.BooleanType;
import io.braberix.stubs.aerospike.AerospikeStandInServer;
import io.braberix.testing.QueryRunner;
import org.testng.Assert.ThrowingRunnable;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Properties;
import java.util.stream.Collectors;

import static io.braberix.plugin.aerospike.AerospikeTesting.TRANSACTION;
import static io.braberix.plugin.aerospike.AerospikeTesting.column;
import static io.braberix.plugin.aerospike.AerospikeTesting.connector;
import static io.braberix.plugin.aerospike.AerospikeTesting.createTableAs;
import static io.braberix.plugin.aerospike.AerospikeTesting.handle;
import static io.braberix.plugin.aerospike.AerospikeTesting.insert;
import static io.braberix.plugin.aerospike.AerospikeTesting.name;
import static io.braberix.plugin.aerospike.AerospikeTesting.put;
import static io.braberix.plugin.aerospike.AerospikeTesting.read;
import static io.braberix.plugin.aerospike.AerospikeTesting.row;
import static io.braberix.plugin.aerospike.AerospikeTesting.session;
import static io.braberix.plugin.aerospike.AerospikeTesting.utf8;
import static io.braberix.spi.type.BigintType.BIGINT;
import static io.braberix.spi.type.VarcharType.VARCHAR;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.expectThrows;
import static org.testng.Assert.assertTrue;

/**
 * Metadata, splits, reads, filter push-down, writes and session credentials through the connector that
 * AerospikePlugin creates, against stand-in servers.
 */
public class TestAerospikeConnector {
    private AerospikeStandInServer server;
    private AerospikeStandInServer oldServer;
    private AerospikeStandInServer securedServer;

    @BeforeClass
    public void startServers() throws IOException {
        // This server holds namespaces test and data; schema listing expects them in that order.
        server = AerospikeStandInServer.start(0, "5.2.0.0", "test", "data");
        oldServer = AerospikeStandInServer.start(0, "4.9.0.0", "data");
        // The admin user is the catalog login, and the other user serves as a session login.
        securedServer = AerospikeStandInServer.start(0, "5.2.0.0", "data").addUser("admin", "admin").addUser("alice", "secret");
    }

    /**
     * alwaysRun closes the servers even when tests fail or are skipped.
     */
    @AfterClass(alwaysRun = true)
    public void stopServers() {
        server.close();
        oldServer.close();
        securedServer.close();
    }

    @Test
    public void testStartFromCatalogFile() throws IOException {
        Properties catalog = new Properties();
        // The file is read relative to the working directory, and only its connector.name is used;
        // the rest of the config comes from the map below.
        catalog.load(new FileReader("etc/catalog/aerospike.properties"));
        Map<String, String> config = new HashMap<>(Map.of("aerospike.hostlist", "127.0.0.1:" + securedServer.getPort(),
                "aerospike.clientpolicy.user", "admin", "aerospike.clientpolicy.password", "admin", "aerospike.scanpolicy.recordsPerSecond", "1"));
        try (QueryRunner runner = new QueryRunner()) {
            runner.installPlugin(new AerospikePlugin());
            runner.createCatalog("aerospike", catalog.getProperty("connector.name"), config);
            // The secured server has only namespace data; information_schema comes from the
            // engine.
            assertEquals(runner.execute("SHOW SCHEMAS FROM aerospike"), List.of(List.of("data"), List.of("information_schema")));
            // The same map is reused, so a wrong catalog password must make catalog creation
            // itself fail to log in.
            config.put("aerospike.clientpolicy.password", "wrong");
            assertLoginFails(() -> runner.createCatalog("other", "aerospike", config));
            // The password is still wrong, yet the error must name the unknown key, so the key
            // check has to report first.
            config.put("aerospike.no-such-key", "1");
            assertTrue(expectThrows(RuntimeException.class, () -> runner.createCatalog("unknown", "aerospike", config)).getMessage().contains("aerospike.no-such-key"));
        }
    }

    @Test
    public void testMetadata() {
        put(server, "test", "people", "p1", "name", "Ann", "age", 30L);
        put(server, "test", "people", "p2", "name", "Bob", "age", 40L);
        put(server, "test", "visits", "v1", "page", "/", "hits", 3L);
        // A record with a null set is listed as table __default, and its long user key makes the
        // key column bigint.
        put(server, "test", null, 7L, "x", 1L);
        Connector connector = connector(server, "aerospike.enable-statistics=true");
        ConnectorSession session = session(connector, Map.of());
        ConnectorMetadata metadata = connector.getMetadata(TRANSACTION);
        assertEquals(metadata.listSchemaNames(session), List.of("test", "data"));
        assertEquals(metadata.listTables(session, Optional.of("test")), List.of(name("test.people"), name("test.visits"), name("test.__default")));
        // Columns of test.people come from the shipped description file etc/aerospike/test.people.json.
        assertEquals(columns(metadata, session, "test.people"), List.of("__key varchar true", "name varchar false",
                "age bigint false", "active boolean false", "tags json false"));
        assertEquals(columns(metadata, session, "test.visits"), List.of("__key varchar true", "page varchar false", "hits bigint false"));
        assertEquals(columns(metadata, session, "test.__default"), List.of("__key bigint true", "x bigint false"));
        // Statistics are enabled by the connector setting. The people set holds two records, and
        // for __default the test expects no count at all.
        assertEquals(rowCount(metadata, session, "test.people"), OptionalLong.of(2));
        assertEquals(rowCount(metadata, session, "test.__default"), OptionalLong.empty());
        // Kept for the cache TTL: a new bin shows only in a connector that has not read the table yet.
        put(server, "test", "visits", "v2", "page", "/a", "hits", 1L, "ms", 20L);
        // The same metadata still shows three columns after a new bin appears.
        assertEquals(columns(metadata, session, "test.visits").size(), 3);
        // A fresh connector sees the ms bin, and the key column is renamed to id and shown rather
        // than hidden.
        Connector other = connector(server, "aerospike.record-key-name=id", "aerospike.record-key-hidden=false");
        assertEquals(columns(other.getMetadata(TRANSACTION), session, "test.visits"),
                List.of("id varchar false", "page varchar false", "hits bigint false", "ms bigint false"));
    }

    @Test
    public void testSplits() {
        Connector connector = connector(server, "aerospike.split-number=3");
        ConnectorSession session = session(connector, Map.of());
        // Three runs: 4096 / 3 = 1365, and the last run takes the one leftover partition.
        assertEquals(splits(connector, session, Map.of()), List.of("0+1365", "1365+1365", "2730+1366"));
        List<String> cut = splits(connector(server, "aerospike.split-number=4098"), session, Map.of());
        assertEquals(cut.size(), 4098);
        // With 4098 splits, partitions 0 and 1 are cut into two sections each, and partition 2
        // onward is scanned whole.
        assertEquals(cut.subList(0, 5), List.of("0+1 section 0/2", "0+1 section 1/2", "1+1 section 0/2", "1+1 section 1/2", "2+1"));
        // A discrete set of key values on __key makes the handle carry record keys, so one key
        // split replaces all scans.
        Domain keys = Domain.create(ValueSet.of(VARCHAR, utf8("a"), utf8("b")), false);
        assertEquals(splits(connector, session, Map.of("__key", keys)), List.of("0+4096 keys [a, b]"));
    }

    @Test
    public void testRead() {
        put(server, "data", "reads", "r1", "n", 1L, "s", "one", "d", 1.5, "m", Map.of("a", 1L), "l", List.of(1L, 2L));
        put(server, "data", "reads", "r2", "n", 2L, "s", "two");
        Connector connector = connector(server);
        assertEquals(read(connector, session(connector, Map.of()), "data.reads", List.of("__key", "n", "s", "d", "m", "l"), Map.of()),
                List.of(row("r1", 1L, "one", 1.5, "{\"a\":1}", "[1,2]"), row("r2", 2L, "two", null, null, null)));
    }

    @DataProvider
    public Object[][] servers() {
        // One build at or after 5.2 and one before it, so each filter kind is exercised.
        return new Object[][] {{"5.2.0.0"}, {"4.9.0.0"}};
    }

    @Test(dataProvider = "servers")
    public void testFilterPushDown(String build) {
        AerospikeStandInServer target = build.equals("4.9.0.0") ? oldServer : server;
        for (long i = 0; i < 20; i++) {
            put(target, "data", "pushed", "k" + i, "n", i);
        }
        // Every partition is cut in two sections: the server applies the sections and the range.
        Connector connector = connector(target, "aerospike.split-number=8192");
        // The range excludes 5 and includes 8, so only keys k6, k7 and k8 match.
        Domain range = Domain.create(ValueSet.ofRanges(Range.range(BIGINT, 5L, false, 8L, true)), false);
        assertEquals(read(connector, session(connector, Map.of()), "data.pushed", List.of("__key", "n"), Map.of("n", range)),
                List.of(row("k6", 6L), row("k7", 7L), row("k8", 8L)));
    }

    @Test
    public void testCreateTableAsAndInsert() {
        Connector connector = connector(server);
        ConnectorSession session = session(connector, Map.of());
        List<ColumnMetadata> columns = List.of(column("__key", VARCHAR), column("item", VARCHAR),
                column("qty", BIGINT), column("paid", BooleanType.BOOLEAN));
        // Varchar values go into the page as Slices, matching what the sink reads.
        createTableAs(connector, session, "data.orders", columns, new Object[] {utf8("o1"), utf8("pen"), 2L, true},
                new Object[] {utf8("o2"), utf8("ink"), 1L, false});
        insert(connector, session, "data.orders", new Object[] {utf8("o3"), utf8("cap"), 5L, true});
        // The read sees the rows from both the CREATE TABLE AS and the INSERT.
        assertEquals(read(connector, session, "data.orders", List.of("__key", "item", "qty", "paid"), Map.of()),
                List.of(row("o1", "pen", 2L, true), row("o2", "ink", 1L, false), row("o3", "cap", 5L, true)));
    }

    @Test
    public void testSessionAuthDetails() {
        // The catalog logs in as admin, and each session below overrides that with its own user.
        Connector connector = connector(securedServer, "aerospike.clientpolicy.user=admin", "aerospike.clientpolicy.password=admin");
        ConnectorSession alice = session(connector, Map.of("user", "alice", "password", "secret"));
        ConnectorSession wrong = session(connector, Map.of("user", "alice", "password", "wrong"));
        List<ColumnMetadata> columns = List.of(column("__key", VARCHAR), column("v", BIGINT));
        Object[] row = {utf8("a"), 1L};
        // A single key value sends the read down the key split path, while no constraint scans
        // partitions.
        Map<String, Domain> key = Map.of("__key", Domain.singleValue(VARCHAR, utf8("a")));
        // The table is created under the session user's credentials, not the catalog's.
        createTableAs(connector, alice, "data.secrets", columns, row);
        assertEquals(read(connector, alice, "data.secrets", List.of("__key", "v"), Map.of()), List.of(row("a", 1L)));
        assertEquals(read(connector, alice, "data.secrets", List.of("__key", "v"), key), List.of(row("a", 1L)));
        // The catalog's own user is fine, so each failure comes from the session's credentials.
        assertLoginFails(() -> createTableAs(connector, wrong, "data.secrets", columns, row));
        // This checks the scan path.
        assertLoginFails(() -> read(connector, wrong, "data.secrets", List.of("v"), Map.of()));
        // This checks the key path.
        assertLoginFails(() -> read(connector, wrong, "data.secrets", List.of("v"), key));
    }

    private static void assertLoginFails(ThrowingRunnable runnable) {
        // Only the message text is checked: it must contain "Login failed".
        assertTrue(expectThrows(RuntimeException.class, runnable).getMessage().contains("Login failed"));
    }

    private static List<String> columns(ConnectorMetadata metadata, ConnectorSession session, String table) {
        // Each column is rendered as "name type hidden" for compact comparison.
        return metadata.getTableMetadata(session, metadata.getTableHandle(session, name(table))).getColumns().stream()
                .map(column -> column.getName() + " " + column.getType() + " " + column.isHidden()).collect(Collectors.toList());
    }

    private static OptionalLong rowCount(ConnectorMetadata metadata, ConnectorSession session, String table) {
        return metadata.getTableStatistics(session, metadata.getTableHandle(session, name(table))).getRowCount();
    }

    private static List<String> splits(Connector connector, ConnectorSession session, Map<String, Domain> constraint) {
        // Splits are always taken for test.people, and only one batch of up to 10000 is read,
        // enough for the 4098 splits used here.
        return connector.getSplitManager().getSplits(TRANSACTION, session, handle(connector, session, "test.people", constraint))
                .getNextBatch(10000).join().getSplits().stream().map(split -> (AerospikeSplit) split)
                .map(split -> split.getSplitRange() + (split.getPrimaryKeys().isEmpty() ? "" : " keys "
                        + split.getPrimaryKeys().stream().map(key -> key.userKey.toString()).collect(Collectors.toList())))
                .collect(Collectors.toList());
    }
}
