/*
 * Runs the Hive connector end to end against the shared in-JVM metastore, each test using tables
 * of its own names in one schema. Actions go through the connector's metadata, split manager or
 * access control, and results are checked either through the connector or through a raw Thrift
 * client that bypasses it. Two connectors are built once: one in legacy security mode with default
 * settings, and one with file security, a different time zone and a default bucket count; a
 * read-only one is built just for the security test. Helpers create tables with the engine's
 * property defaults, add partitions of column p, write data files and list splits.
 */
package io.braberix.plugin.hive;

import io.braberix.plugin.hive.metastore.SortingColumn;
import io.braberix.spi.ErrorCodeSupplier;
import io.braberix.spi.Plugin;
import io.braberix.spi.PrestoException;
import io.braberix.spi.connector.CatalogSchemaName;
import io.braberix.spi.connector.CatalogSchemaTableName;
import io.braberix.spi.connector.ColumnMetadata;
import io.braberix.spi.connector.Connector;
import io.braberix.spi.connector.ConnectorMetadata;
import io.braberix.spi.connector.ConnectorSession;
import io.braberix.spi.connector.ConnectorSplit;
import io.braberix.spi.connector.ConnectorTableHandle;
import io.braberix.spi.connector.ConnectorTableMetadata;
import io.braberix.spi.connector.ConnectorTransactionHandle;
import io.braberix.spi.connector.SchemaTableName;
import io.braberix.spi.metastore.model.PartitionEntity;
import io.braberix.spi.security.AccessDeniedException;
import io.braberix.spi.security.ConnectorIdentity;
import io.braberix.testing.QueryRunner;
import io.braberix.testing.TestingConnectorContext;
import io.braberix.testing.TestingConnectorSession;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.AllocateTableWriteIdsRequest;
import org.apache.hadoop.hive.metastore.api.ColumnStatistics;
import org.apache.hadoop.hive.metastore.api.ColumnStatisticsData;
import org.apache.hadoop.hive.metastore.api.ColumnStatisticsDesc;
import org.apache.hadoop.hive.metastore.api.ColumnStatisticsObj;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.LongColumnStatsData;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.api.ThriftHiveMetastore;
import org.apache.hudi.common.bootstrap.index.NoOpBootstrapIndex;
import org.apache.hudi.hadoop.HoodieParquetInputFormat;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.testng.Assert.ThrowingRunnable;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import static io.braberix.plugin.hive.HiveErrorCode.HIVE_FILESYSTEM_ERROR;
import static io.braberix.plugin.hive.HiveErrorCode.HIVE_TIMEZONE_MISMATCH;
import static io.braberix.spi.StandardErrorCode.ALREADY_EXISTS;
import static io.braberix.spi.StandardErrorCode.INVALID_PRIVILEGE;
import static io.braberix.spi.StandardErrorCode.INVALID_PROCEDURE_ARGUMENT;
import static io.braberix.spi.StandardErrorCode.INVALID_TABLE_PROPERTY;
import static io.braberix.spi.StandardErrorCode.NOT_FOUND;
import static io.braberix.spi.StandardErrorCode.NOT_SUPPORTED;
import static io.braberix.spi.StandardErrorCode.SCHEMA_NOT_FOUND;
import static io.braberix.spi.type.IntegerType.INTEGER;
import static io.braberix.spi.type.VarcharType.VARCHAR;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

/**
 * Each operation of the Hive plug-in's metadata, split manager and access control, run through the
 * connector that the plug-in's factory makes, against a real metastore and local files.
 */
public class TestHiveConnector
{
    /**
     * Every test works in this one schema, created in setUp; table names differ per test so the
     * tests do not collide.
     */
    private static final String DB = "connector";
    /**
     * Table properties that partition a table by its column p.
     */
    private static final Map<String, Object> PARTITIONED = Map.of("partitioned_by", List.of("p"));

    /**
     * Thrift URI of the shared metastore, given to every connector built here.
     */
    private String uri;
    /**
     * Reaches the metastore directly, to set up and check state without passing through the
     * connector.
     */
    private ThriftHiveMetastore.Client raw;
    private Connector connector;
    // Access control "file", a time zone other than the JVM's, and hive.bucket-count.
    private Connector other;
    private ConnectorSession session;

    @BeforeClass
    public void setUp()
            throws Exception
    {
        uri = "thrift://localhost:" + HiveMetastoreServer.sharedPort();
        connector = connector("legacy");
        // Configuration arguments come as alternating keys and values.
        other = connector("file", "security.config-file", "rules.json", "hive.time-zone", "Asia/Kathmandu", "hive.bucket-count", "8");
        session = session(Map.of());
        TSocket socket = new TSocket("localhost", HiveMetastoreServer.sharedPort(), 20000);
        socket.open();
        raw = new ThriftHiveMetastore.Client(new TBinaryProtocol(socket));
        // The shared schema is created through the raw client before any test runs.
        raw.create_database(new Database(DB, "", null, new HashMap<>()));
    }

    @AfterClass(alwaysRun = true)
    public void tearDown()
    {
        connector.shutdown();
        other.shutdown();
    }

    @Test
    public void testStartListsSchemas()
    {
        try (QueryRunner runner = new QueryRunner()) {
            // Installs every Plugin found on the class path through ServiceLoader, then creates a
            // catalog as a user would.
            ServiceLoader.load(Plugin.class).forEach(runner::installPlugin);
            runner.createCatalog("hive", "hive", Map.of("hive.metastore.uri", uri));
            List<List<Object>> schemas = runner.execute("SHOW SCHEMAS FROM hive");
            assertTrue(schemas.containsAll(List.of(List.of("default"), List.of(DB), List.of("information_schema"))), schemas.toString());
            // The misspelt key is unknown, so creating the catalog must fail with a message that
            // names it.
            Map<String, String> misspelt = Map.of("hive.metastore.uri", uri, "hive.securty", "read-only");
            assertTrue(expectThrows(RuntimeException.class, () -> runner.createCatalog("misspelt", "hive", misspelt)).getMessage().contains("hive.securty"));
        }
    }

    @Test
    public void testSchemas()
    {
        ConnectorMetadata metadata = metadata();
        metadata.setSchemaOwner(session, DB, "alice", "USER");
        metadata.setSchemaDBProperties(session, DB, Map.of("a", "1"));
        Map<?, ?> details = metadata.getDatabaseDetails(DB);
        assertEquals(details.get("ownerName") + ":" + details.get("ownerType"), "alice:USER");
        assertEquals(((Map<?, ?>) details.get("dbProperties")).get("a"), "1");
        // Making the role admin the owner is refused with INVALID_PRIVILEGE, whereas the user
        // owner above was accepted.
        assertFails(INVALID_PRIVILEGE, () -> metadata.setSchemaOwner(session, DB, "admin", "ROLE"));
        assertFails(SCHEMA_NOT_FOUND, () -> metadata.getDatabaseDetails("missing"));
    }

    @Test
    public void testColumns()
            throws Exception
    {
        ConnectorMetadata metadata = createPartitioned("cols", "a");
        ConnectorTableHandle handle = handle(metadata, "cols");
        // x is added to the table; replaceColumns with the spec p=a then swaps the columns of that
        // partition only.
        metadata.addColumns(session, handle, List.of(new ColumnMetadata("x", INTEGER)), Map.of(), false);
        metadata.replaceColumns(session, handle, List.of(new ColumnMetadata("y", VARCHAR)), Map.of("p", "a"), false);
        metadata.alterColumn(session, handle, Map.of(), "name", "title", "varchar", Optional.of("renamed"), false, Optional.empty(), false);
        // The table's columns went from id, name to id, name, x, then the rename gave id, title,
        // x, with the varchar type stored as Hive string; partition p=a holds only y.
        assertEquals(columns(raw.get_table(DB, "cols").getSd()), "id:int,title:string,x:int");
        assertEquals(columns(raw.get_partition(DB, "cols", List.of("a")).getSd()), "y:string");
        // Partition columns are not altered; ORC tables take no type change.
        expectThrows(PrestoException.class, () -> metadata.alterColumn(session, handle, Map.of(), "p", "q", "varchar", Optional.empty(), false, Optional.empty(), false));
        create(connector, session, "orc_cols", Map.of());
        // The name stays id, so the refusal comes from the type change to bigint alone.
        expectThrows(PrestoException.class, () -> metadata.alterColumn(session, handle(metadata, "orc_cols"), Map.of(), "id", "id", "bigint", Optional.empty(), false, Optional.empty(), false));
    }

    @Test
    public void testConcurrentAlters()
            throws Exception
    {
        // Each ALTER holds one pooled metastore client while it borrows a second.
        create(connector, session, "busy", Map.of());
        List<Callable<Object>> alters = new ArrayList<>();
        // Twelve alters, each setting its own property key, so they change different parameters of
        // the same table.
        for (int i = 0; i < 12; i++) {
            Map<String, String> properties = Map.of("k" + i, "v");
            alters.add(Executors.callable(() -> {
                ConnectorMetadata metadata = metadata();
                metadata.setProperties(session, handle(metadata, "busy"), properties);
            }));
        }
        // One thread per alter, so all twelve run at once and compete for the pooled metastore
        // clients.
        ExecutorService executor = Executors.newFixedThreadPool(alters.size());
        // invokeAll cancels any alter still running after 60 seconds; get then throws and fails
        // the test, as it also does for an alter that threw.
        for (Future<Object> alter : executor.invokeAll(alters, 60, TimeUnit.SECONDS)) {
            alter.get();
        }
        executor.shutdownNow();
    }

    @Test
    public void testTableAndViewProperties()
            throws Exception
    {
        ConnectorMetadata metadata = createPartitioned("props", "a");
        ConnectorTableHandle handle = handle(metadata, "props");
        metadata.setProperties(session, handle, Map.of("k", "v"));
        assertEquals(metadata.getTableTblProperties(session, new SchemaTableName(DB, "props")).get("k"), "v");
        // The new bucketing reaches the existing partition p=a too, as the check on the raw
        // partition shows.
        metadata.alterTableStorageProperties(session, handle, Map.of("bucketed_by", List.of("id"), "bucket_count", "4", "sorted_by", List.of("name")));
        assertEquals(raw.get_partition(DB, "props", List.of("a")).getSd().getNumBuckets(), 4);
        // The partition column p cannot be a bucketing column.
        assertFails(INVALID_TABLE_PROPERTY, () -> metadata.alterTableStorageProperties(session, handle, Map.of("bucketed_by", List.of("p"), "bucket_count", "4")));
        metadata.alterFileFormat(session, handle, Map.of(), "parquet");
        assertEquals(raw.get_table(DB, "props").getSd().getInputFormat(), HiveStorageFormat.PARQUET.getInputFormat());
        String location = "file:" + Files.createTempDirectory("props");
        metadata.setTableLocation(session, handle, location);
        assertEquals(raw.get_table(DB, "props").getSd().getLocation(), location);
        // Moving to a folder that does not exist fails with a filesystem error rather than
        // creating the folder.
        assertFails(HIVE_FILESYSTEM_ERROR, () -> metadata.setTableLocation(session, handle, location + "/missing"));
        create(connector, session, "acid_props", Map.of("transactional", true));
        // Transactional tables refuse property changes.
        assertFails(NOT_SUPPORTED, () -> metadata.setProperties(session, handle(metadata, "acid_props"), Map.of("k", "v")));

        // The view is the props table's Thrift struct with name, type, texts and partition keys
        // changed, created straight in the metastore.
        Table view = raw.get_table(DB, "props");
        view.setTableName("view1");
        view.setTableType(TableType.VIRTUAL_VIEW.name());
        view.setViewOriginalText("SELECT 1");
        view.setViewExpandedText("SELECT 1");
        view.setPartitionKeys(List.of());
        raw.create_table(view);
        metadata.setViewProperties(session, new CatalogSchemaTableName("hive", new SchemaTableName(DB, "view1")), Map.of("comment", "a view"));
        Map<?, ?> data = metadata().getViewData(session, new SchemaTableName(DB, "view1"));
        assertEquals(((Map<?, ?>) data.get("parameters")).get("comment"), "a view");
        // getViewData reports the original text as written and marks it as not compressed.
        assertEquals(data.get("originalText") + ":" + data.get("compressed"), "SELECT 1:false");
    }

    @Test
    public void testPartitions()
            throws Exception
    {
        ConnectorMetadata metadata = createPartitioned("parts");
        create(connector, session, "parts_target", PARTITIONED);
        ConnectorTableHandle handle = handle(metadata, "parts");
        String location = "file:" + Files.createTempDirectory("partition");
        // Partition b takes its folder from the LOCATION property; a keeps the default folder
        // under the table.
        metadata.addPartition(session, handle, List.of(partition("a"), partition("b", "LOCATION", location)));
        assertEquals(raw.get_partition(DB, "parts", List.of("b")).getSd().getLocation(), location);
        // IFNOTEXISTS turns adding the existing a into a no-op instead of an error.
        metadata.addPartition(session, handle, List.of(partition("a", "IFNOTEXISTS", true)));
        // Without it, adding a again fails, and so does adding c twice in one call.
        assertFails(ALREADY_EXISTS, () -> metadata.addPartition(session, handle, List.of(partition("a"))));
        assertFails(ALREADY_EXISTS, () -> metadata.addPartition(session, handle, List.of(partition("c"), partition("c"))));
        // A key that is not a partition column of the table is refused.
        assertFails(INVALID_PROCEDURE_ARGUMENT, () -> metadata.addPartition(session, handle, List.of(new PartitionEntity(Map.of("q", "c"), Map.of()))));
        create(connector, session, "typed", Map.of("partitioned_by", List.of("id")));
        // A value that does not parse as the integer partition column id is refused.
        assertFails(INVALID_PROCEDURE_ARGUMENT, () -> metadata.addPartition(session, handle(metadata, "typed"), List.of(new PartitionEntity(Map.of("id", "x"), Map.of()))));

        metadata.renamePartition(session, handle, partition("a"), partition("c"));
        // Renaming b onto its own name counts as clashing with an existing partition.
        assertFails(ALREADY_EXISTS, () -> metadata.renamePartition(session, handle, partition("b"), partition("b")));
        // Points c at the folder b was given.
        metadata.setPartitionLocation(session, handle, partition("c", "LOCATION", location));
        assertEquals(metadata.getPartitionName(session, handle, partition("c")), "p=c");
        assertEquals(metadata.getPartitionData(session, handle, new SchemaTableName(DB, "parts"), Map.of("p", "c")).get("location"), location);
        // Moves c from parts to parts_target; afterwards parts holds only b.
        metadata.exchangePartition(session, handle, handle(metadata, "parts_target"), partition("c"));
        assertEquals(raw.get_partition_names(DB, "parts_target", (short) -1), List.of("p=c"));

        // data.txt goes into the folder given to b, so dropping b must delete it.
        Path data = Files.writeString(Path.of(URI.create(location)).resolve("data.txt"), "1\n");
        // z is missing but marked IFEXISTS, so the call succeeds and only b is dropped.
        metadata.dropPartition(session, handle, List.of(partition("b"), partition("z", "IFEXISTS", true)));
        assertEquals(raw.get_partition_names(DB, "parts", (short) -1), List.of());
        assertFalse(Files.exists(data));
        // Without IFEXISTS, dropping the missing z fails as not found.
        assertFails(NOT_FOUND, () -> metadata.dropPartition(session, handle, List.of(partition("z"))));

        // Long statistics with 1 null and 3 distinct values and bounds 5 to 9, stored for
        // partition p=c of parts_target straight through the metastore.
        ColumnStatisticsData statistics = ColumnStatisticsData.longStats(new LongColumnStatsData(1, 3));
        statistics.getLongStats().setLowValue(5);
        statistics.getLongStats().setHighValue(9);
        ColumnStatisticsDesc description = new ColumnStatisticsDesc(false, DB, "parts_target");
        description.setPartName("p=c");
        raw.update_partition_column_statistics(new ColumnStatistics(description, List.of(new ColumnStatisticsObj("id", "int", statistics))));
        Map<?, ?> column = metadata().getColumnData(session, new SchemaTableName(DB, "parts_target"), "id", List.of("p"), List.of("c"));
        // getColumnData gives the bounds as values and the null and distinct counts as parameters:
        // [5, 9] and [1, 3].
        assertEquals(column.get("values") + ":" + column.get("parameters"), "[5, 9]:[1, 3]");
    }

    @Test
    public void testTruncate()
            throws Exception
    {
        ConnectorMetadata metadata = createPartitioned("trunc", "a", "b");
        Path a = dataFile("trunc", "a");
        Path b = dataFile("trunc", "b");
        // Truncating partition a deletes only the data of a.
        metadata.truncate(session, handle(metadata, "trunc"), partition("a"));
        assertFalse(Files.exists(a));
        assertTrue(Files.exists(b));
        // An empty partition spec truncates the whole table, so b's file goes too.
        metadata.truncate(session, handle(metadata, "trunc"), new PartitionEntity(Map.of(), Map.of()));
        assertFalse(Files.exists(b));
    }

    @Test
    public void testRefreshShowsOutsideChanges()
            throws Exception
    {
        create(connector, session, "fresh", Map.of());
        SchemaTableName name = new SchemaTableName(DB, "fresh");
        // These reads happen before the outside changes, so whatever the connector keeps from them
        // holds the old values.
        assertEquals(metadata().getTableTblProperties(session, name).get("k"), null);
        assertEquals(metadata().getDatabaseDetails(DB).get("comment"), "");
        List<String> schemas = metadata().listSchemaNames(session);
        Table table = raw.get_table(DB, "fresh");
        // The table, the database and a new schema are all changed through the raw client, outside
        // the connector.
        table.getParameters().put("k", "v");
        raw.alter_table(DB, "fresh", table);
        Database database = raw.get_database(DB);
        database.setDescription("changed");
        raw.alter_database(DB, database);
        raw.create_database(new Database("outside", "", null, new HashMap<>()));

        ConnectorMetadata metadata = metadata();
        // Metadata from a new transaction still sees the old parameters, so the kept copy outlives
        // transactions until it is refreshed.
        assertEquals(metadata.getTableTblProperties(session, name).get("k"), null);
        metadata.refreshTable(session, handle(metadata, "fresh"));
        assertEquals(metadata.getTableTblProperties(session, name).get("k"), "v");
        // refreshTable reloaded only the table; the schema comment stays old until refreshSchema.
        assertEquals(metadata.getDatabaseDetails(DB).get("comment"), "");
        metadata.refreshSchema(session, Optional.of(new CatalogSchemaName("hive", DB)));
        assertEquals(metadata.getDatabaseDetails(DB).get("comment"), "changed");
        // The schema list still lacks outside after refreshSchema; only refreshCatalog brings new
        // schemas in.
        assertEquals(metadata.listSchemaNames(session), schemas);
        metadata.refreshCatalog(session);
        assertTrue(metadata.listSchemaNames(session).contains("outside"));
    }

    @Test
    public void testInsert()
            throws Exception
    {
        create(connector, session, "ins", Map.of());
        create(connector, session, "acid_ins", Map.of("transactional", true));
        ConnectorMetadata metadata = metadata();
        // A plain insert targets the table's own location.
        HiveInsertTableHandle insert = (HiveInsertTableHandle) metadata.beginInsert(session, handle(metadata, "ins"));
        assertEquals(insert.getLocationHandle().getTargetPath().toString(), raw.get_table(DB, "ins").getSd().getLocation());

        // A write id opens a metastore transaction that the connector's commit ends.
        int open = raw.get_open_txns().getOpen_txnsSize();
        // Uses a transaction of its own rather than metadata(), so that it can be committed below.
        ConnectorTransactionHandle transaction = connector.beginTransaction(false);
        ConnectorMetadata acid = connector.getMetadata(transaction);
        HiveInsertTableHandle acidInsert = (HiveInsertTableHandle) acid.beginInsert(session, handle(acid, "acid_ins"));
        // The acid insert opened exactly one metastore transaction.
        assertEquals(raw.get_open_txns().getOpen_txnsSize(), open + 1);
        // Asked again for the same transaction, the metastore gives the write id it allocated.
        AllocateTableWriteIdsRequest again = new AllocateTableWriteIdsRequest(DB, "acid_ins");
        // The high water mark is the id of the most recently opened transaction, here the one the
        // acid insert opened.
        again.setTxnIds(List.of(raw.get_open_txns().getTxn_high_water_mark()));
        assertEquals(acidInsert.getLocationHandle().getWriteIdInfo().get().getMaxWriteId(), raw.allocate_table_write_ids(again).getTxnToWriteIds().get(0).getWriteId());
        connector.commit(transaction);
        // Committing the connector transaction closes that metastore transaction, restoring the
        // open count.
        assertEquals(raw.get_open_txns().getOpen_txnsSize(), open);

        // A rollback deletes what the query wrote where it declared it would write.
        transaction = connector.beginTransaction(false);
        ConnectorMetadata rolledBack = connector.getMetadata(transaction);
        Path table = Path.of(URI.create(raw.get_table(DB, "ins").getSd().getLocation()));
        // A file named after the query id followed by _0 counts as this query's output, while
        // other_0 does not.
        Path written = Files.writeString(table.resolve(session.getQueryId() + "_0"), "1\n");
        Path kept = Files.writeString(table.resolve("other_0"), "1\n");
        // The insert begins but writes nothing, so only the rollback can remove the query-named
        // file.
        rolledBack.beginInsert(session, handle(rolledBack, "ins"));
        connector.rollback(transaction);
        assertFalse(Files.exists(written));
        assertTrue(Files.exists(kept));

        ConnectorMetadata otherZone = other.getMetadata(other.beginTransaction(false));
        // The other connector's time zone differs from the JVM's, so inserts through it are
        // refused.
        assertFails(HIVE_TIMEZONE_MISMATCH, () -> otherZone.beginInsert(session, handle(otherZone, "ins")));
        create(connector, session, "ext", Map.of("external", true, "location", "file:" + Files.createTempDirectory("ext")));
        // Inserting into an external table is refused.
        assertFails(NOT_SUPPORTED, () -> metadata.beginInsert(session, handle(metadata, "ext")));
    }

    @Test
    public void testCreateTable()
            throws Exception
    {
        // With no bucketing in the table properties, the session properties supply it.
        create(connector, session(Map.of("bucket_count", 4, "bucketed_by", "id")), "by_session", Map.of());
        create(connector, session, "by_sorting", Map.of("sorted_by", List.of(new SortingColumn("name", true))));
        create(other, session, "by_config", Map.of("bucketed_by", List.of("id")));
        assertEquals(buckets("by_session"), "4:[id]");
        // Sorting alone yields 16 buckets with name as the bucket column.
        assertEquals(buckets("by_sorting"), "16:[name]");
        // The other connector's hive.bucket-count of 8 supplies the missing count.
        assertEquals(buckets("by_config"), "8:[id]");
        assertFails(ALREADY_EXISTS, () -> create(connector, session, "by_config", Map.of()));
        // The same name with the last argument true does not throw, unlike create above, which
        // passes false.
        metadata().createTable(session, new ConnectorTableMetadata(new SchemaTableName(DB, "by_config"), List.of()), true);

        // A managed table goes into a folder of its name under the location, an external one into
        // the location itself; a missing location is created.
        Path folder = Files.createTempDirectory("create");
        create(connector, session, "managed", Map.of("location", "file:" + folder.resolve("new")));
        create(connector, session, "external", Map.of("location", "file:" + folder, "external", true));
        assertEquals(raw.get_table(DB, "managed").getSd().getLocation(), "file:" + folder.resolve("new").resolve("managed"));
        assertEquals(raw.get_table(DB, "external").getSd().getLocation(), "file:" + folder);
        Path file = Files.writeString(folder.resolve("file"), "");
        // A location that is a regular file is refused.
        assertFails(HIVE_FILESYSTEM_ERROR, () -> create(connector, session, "on_file", Map.of("location", "file:" + file)));
        // An empty location property is an invalid table property.
        assertFails(INVALID_TABLE_PROPERTY, () -> create(connector, session, "no_location", Map.of("location", "")));
    }

    @Test
    public void testTableMetadata()
            throws Exception
    {
        create(connector, session, "meta", PARTITIONED);
        Table table = raw.get_table(DB, "meta");
        // Statistics keys set straight in the table parameters come back as long properties:
        // numRows 2, rawDataSize 30 and totalSize 10.
        table.getParameters().putAll(Map.of("numRows", "2", "rawDataSize", "30", "totalSize", "10"));
        raw.alter_table(DB, "meta", table);
        ConnectorMetadata metadata = metadata();
        ConnectorTableMetadata tableMetadata = metadata.getTableMetadata(session, handle(metadata, "meta"));
        assertEquals(tableMetadata.getColumns().stream().map(ColumnMetadata::getName).collect(Collectors.toList()), List.of("id", "name", "p"));
        Map<String, Object> properties = tableMetadata.getProperties();
        // A plain table's viewOriginalText is reported as the string null, not as a missing value.
        assertEquals(List.of(properties.get("owner"), properties.get("numRows"), properties.get("rawDataSize"), properties.get("totalSize"), properties.get("viewOriginalText")),
                List.of("user", 2L, 30L, 10L, "null"));
        assertEquals(properties.get("partitionColumns").toString(), "struct partition_columns {string p}");
    }

    @Test
    public void testSplits()
            throws Exception
    {
        ConnectorMetadata metadata = createPartitioned("splits", "a", "b");
        dataFile("splits", "a");
        Path b = dataFile("splits", "b");
        // A hidden dot-file in partition b is skipped, leaving one split per partition.
        Files.writeString(b.resolveSibling(".hidden"), "");
        assertEquals(splits(metadata, "splits"), List.of("p=a:p=a/data.txt", "p=b:p=b/data.txt"));

        // Of a Hudi read-optimized table only the latest version of each file is read.
        Path hudi = Files.createTempDirectory("hudi");
        Files.createDirectories(hudi.resolve(".hoodie"));
        // Table metadata marking the folder as a copy-on-write Hudi table with no bootstrap index.
        Files.writeString(hudi.resolve(".hoodie/hoodie.properties"), "hoodie.table.name=hudi\nhoodie.table.type=COPY_ON_WRITE\nhoodie.bootstrap.index.class=" + NoOpBootstrapIndex.class.getName() + "\n");
        // Marks the table folder itself as the single partition, at depth 0.
        Files.writeString(hudi.resolve(".hoodie_partition_metadata"), "commitTime=001\npartitionDepth=0\n");
        // f1 has files from commits 001 and 002 and f2 only from 001, so the expected splits are
        // f1's 002 file and f2's 001 file.
        for (String file : List.of(".hoodie/001.commit", ".hoodie/002.commit", "f1_1-0-1_001.parquet", "f1_1-0-1_002.parquet", "f2_1-0-1_001.parquet")) {
            Files.writeString(hudi.resolve(file), "{}");
        }
        // The Hudi table reuses the splits table's struct, unpartitioned and pointed at the Hudi
        // folder with Hudi's input format.
        Table table = raw.get_table(DB, "splits");
        table.setTableName("hudi");
        table.setPartitionKeys(List.of());
        table.getSd().setLocation("file:" + hudi);
        table.getSd().setInputFormat(HoodieParquetInputFormat.class.getName());
        raw.create_table(table);
        // The Hudi table has no partitions, so each split's partition name is empty.
        assertEquals(splits(metadata, "hudi"), List.of(":f1_1-0-1_002.parquet", ":f2_1-0-1_001.parquet"));
    }

    @Test
    public void testSecurityModesDenyEveryCheck()
    {
        Connector readOnly = connector("read-only");
        ConnectorIdentity identity = new ConnectorIdentity("user");
        // Each connector is paired with the mode name that its denial message carries.
        Map<Connector, String> modes = Map.of(connector, "Legacy", other, "FileBasedAccessControl", readOnly, "ReadOnly");
        modes.forEach((mode, name) -> {
            ConnectorTransactionHandle transaction = mode.beginTransaction(true);
            AccessDeniedException denied = expectThrows(AccessDeniedException.class, () -> mode.getAccessControl().checkCanCreateSchema(transaction, identity, DB));
            // Every mode refuses schema creation with the same message, differing only in the mode
            // name.
            assertEquals(denied.getMessage(), "Access Denied: " + name + " Mode is supported only when the ranger mode is enabled");
        });
        // readOnly belongs to this test alone, so it is shut down here rather than in tearDown.
        readOnly.shutdown();
    }

    private Connector connector(String security, String... config)
    {
        Map<String, String> properties = new HashMap<>(Map.of("hive.metastore.uri", uri, "hive.security", security));
        // An odd number of config arguments throws ArrayIndexOutOfBoundsException on the missing
        // value.
        for (int i = 0; i < config.length; i += 2) {
            properties.put(config[i], config[i + 1]);
        }
        // Builds the connector through the first factory of the plug-in, with a test context.
        return new HivePlugin().getConnectorFactories().iterator().next().create("hive", properties, new TestingConnectorContext());
    }

    private ConnectorSession session(Map<String, Object> values)
    {
        // Session property definitions come from connector, including for sessions used with
        // other.
        return new TestingConnectorSession("user", connector.getSessionProperties(), values);
    }

    /**
     * The metadata of a new transaction.
     */
    private ConnectorMetadata metadata()
    {
        return connector.getMetadata(connector.beginTransaction(false));
    }

    private ConnectorTableHandle handle(ConnectorMetadata metadata, String table)
    {
        return metadata.getTableHandle(session, new SchemaTableName(DB, table));
    }

    /**
     * Creates a table of columns id, name and p with the given properties and, as the engine
     * does, the defaults of the others.
     */
    private static void create(Connector connector, ConnectorSession session, String table, Map<String, Object> properties)
    {
        Map<String, Object> all = new HashMap<>();
        // Properties with a null default are left out, and the given properties then override the
        // defaults.
        connector.getTableProperties().stream().filter(property -> property.getDefaultValue() != null).forEach(property -> all.put(property.getName(), property.getDefaultValue()));
        all.putAll(properties);
        List<ColumnMetadata> columns = List.of(new ColumnMetadata("id", INTEGER), new ColumnMetadata("name", VARCHAR), new ColumnMetadata("p", VARCHAR));
        // false makes an existing table an ALREADY_EXISTS error.
        connector.getMetadata(connector.beginTransaction(false)).createTable(session, new ConnectorTableMetadata(new SchemaTableName(DB, table), columns, all), false);
    }

    /**
     * A text table partitioned by p with the given partitions, added through the metadata that is
     * returned.
     */
    private ConnectorMetadata createPartitioned(String table, String... values)
    {
        create(connector, session, table, Map.of("partitioned_by", List.of("p"), "format", "TEXTFILE"));
        ConnectorMetadata metadata = metadata();
        for (String value : values) {
            // Each partition is added in a call of its own.
            metadata.addPartition(session, handle(metadata, table), List.of(partition(value)));
        }
        return metadata;
    }

    private static PartitionEntity partition(String value, Object... properties)
    {
        // properties is an optional single key and value; partition("b", "LOCATION", loc) gives
        // the spec p=b with LOCATION set to loc.
        return new PartitionEntity(Map.of("p", value), properties.length == 0 ? Map.of() : Map.of((String) properties[0], properties[1]));
    }

    private Path dataFile(String table, String partition)
            throws Exception
    {
        // Writes a one-line data.txt into the partition's folder, found from the location URI the
        // metastore keeps.
        return Files.writeString(Path.of(URI.create(raw.get_partition(DB, table, List.of(partition)).getSd().getLocation())).resolve("data.txt"), "1\n");
    }

    private List<String> splits(ConnectorMetadata metadata, String table)
            throws Exception
    {
        // The trailing slash makes the substring below give paths relative to the table folder.
        String location = raw.get_table(DB, table).getSd().getLocation() + "/";
        // Only the first batch of up to 100 splits is read.
        List<ConnectorSplit> splits = connector.getSplitManager().getSplits(connector.beginTransaction(true), session, handle(metadata, table)).getNextBatch(100).get().getSplits();
        // Sorting the partition:path strings makes the comparison independent of split order.
        return splits.stream().map(HiveSplit.class::cast).map(split -> split.getPartitionName() + ":" + split.getPath().substring(location.length())).sorted().collect(Collectors.toList());
    }

    private String buckets(String table)
            throws Exception
    {
        StorageDescriptor sd = raw.get_table(DB, table).getSd();
        // For example 4:[id] means four buckets on column id.
        return sd.getNumBuckets() + ":" + sd.getBucketCols();
    }

    private static String columns(StorageDescriptor sd)
    {
        return sd.getCols().stream().map(column -> column.getName() + ":" + column.getType()).collect(Collectors.joining(","));
    }

    private static void assertFails(ErrorCodeSupplier errorCode, ThrowingRunnable call)
    {
        // Passes only when a PrestoException with exactly this error code is thrown.
        assertEquals(expectThrows(PrestoException.class, call).getErrorCode(), errorCode);
    }
}
