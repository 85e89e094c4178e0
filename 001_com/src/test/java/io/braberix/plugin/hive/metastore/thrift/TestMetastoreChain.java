/*
 * Drives schema, table, partition, storage, transaction and error operations through a bridging
 * metastore stacked on a Thrift metastore client, then checks each effect by reading the metastore
 * back over a separate raw Thrift client. setUp runs once before the tests and points both paths
 * at the port of a shared metastore server. It also creates the single database that every test
 * writes into, so each test makes its own tables under distinct names. Helpers seed tables and
 * partitions straight through the raw client, build the partition and storage-format values that
 * the chain takes, and render column lists as text for comparison. The error test also reads
 * per-call failure counts from the Thrift layer to count retries.
 */
package io.braberix.plugin.hive.metastore.thrift;

import com.huawei.hetu.plugin.hive.metastore.thrift.HetuBridgingHiveMetastore;
import com.huawei.hetu.plugin.hive.metastore.thrift.HetuThriftHiveMetastore;

import io.airlift.units.Duration;
import io.braberix.plugin.hive.HiveMetastoreServer;
import io.braberix.plugin.hive.HiveStorageFormat;
import io.braberix.plugin.hive.HiveType;
import io.braberix.plugin.hive.HiveTypeTranslator;
import io.braberix.plugin.hive.PartitionNotFoundException;
import io.braberix.plugin.hive.PartitionStatistics;
import io.braberix.plugin.hive.authentication.HiveIdentity;
import io.braberix.plugin.hive.metastore.Column;
import io.braberix.plugin.hive.metastore.MetastoreClientFactory;
import io.braberix.plugin.hive.metastore.PartitionWithStatistics;
import io.braberix.plugin.hive.metastore.StorageFormat;
import io.braberix.spi.ErrorCodeSupplier;
import io.braberix.spi.PrestoException;
import io.braberix.spi.connector.ColumnMetadata;
import io.braberix.spi.connector.TableNotFoundException;
import io.braberix.spi.type.BigintType;
import io.braberix.spi.type.DoubleType;
import io.braberix.testing.TestingConnectorSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.hadoop.hive.common.ValidTxnList;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.api.ThriftHiveMetastore;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.testng.Assert.ThrowingRunnable;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import static io.braberix.plugin.hive.HiveErrorCode.HIVE_METASTORE_ERROR;
import static io.braberix.spi.StandardErrorCode.COLUMN_NOT_FOUND;
import static io.braberix.spi.StandardErrorCode.INVALID_PRIVILEGE;
import static io.braberix.spi.StandardErrorCode.NOT_SUPPORTED;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

/**
 * Each edit goes through the chain to a real metastore and is read back from it.
 */
public class TestMetastoreChain
{
    /**
     * The one database shared by all tests, created in setUp; table names must differ between
     * tests because they all land here.
     */
    private static final String DB = "chain";

    /**
     * Maps the connector column types of ColumnMetadata to Hive types when addColumns and
     * replaceColumns are called.
     */
    private final HiveTypeTranslator translator = new HiveTypeTranslator();
    /**
     * Identity from a testing session for user "user" with no extra settings, passed to every
     * chain call that takes one.
     */
    private final HiveIdentity identity = new HiveIdentity(new TestingConnectorSession("user", List.of(), Map.of()));
    /**
     * Plain Thrift client that bypasses the chain, used to seed tables and to read back what the
     * chain wrote.
     */
    private ThriftHiveMetastore.Client raw;
    /**
     * Thrift-backed layer under the bridging metastore, kept as a field so the error test can read
     * its per-call statistics and call alterTable directly.
     */
    private HetuThriftHiveMetastore thrift;
    /**
     * The bridging metastore under test; most edits go through it.
     */
    private HetuBridgingHiveMetastore metastore;

    @BeforeClass
    public void setUp()
            throws Exception
    {
        int port = HiveMetastoreServer.sharedPort();
        // Two retries with a 10 ms delay means a call that keeps failing is tried 3 times, which
        // the rename failure count in the error test relies on.
        ThriftHiveMetastoreConfig config = new ThriftHiveMetastoreConfig().setMetastoreUris("thrift://localhost:" + port).setMaxRetries(2)
                .setRetryDelay(new Duration(10, TimeUnit.MILLISECONDS));
        thrift = new HetuThriftHiveMetastore(new PooledMetastoreLocator(new MetastoreClientFactory(config), config), config);
        metastore = new HetuBridgingHiveMetastore(thrift);
        // The third argument is the socket timeout in milliseconds, here 20 seconds for the raw
        // client.
        TSocket socket = new TSocket("localhost", port, 20000);
        socket.open();
        raw = new ThriftHiveMetastore.Client(new TBinaryProtocol(socket));
        // Created over the raw client, so it exists before any chain call; it is created once per
        // class run, not per test.
        raw.create_database(new Database(DB, "", null, Map.of()));
    }

    @Test
    public void testSchemaOwnerAndProperties()
            throws Exception
    {
        // The owner and the owner type are checked together below as the string "alice:USER".
        metastore.setDatabaseOwner(identity, DB, "alice", "USER");
        metastore.setDatabaseDbProperties(identity, DB, Map.of("a", "1"));
        metastore.setDatabaseDbProperties(identity, DB, Map.of("b", "2"));
        Database database = raw.get_database(DB);
        assertEquals(database.getOwnerName() + ":" + database.getOwnerType(), "alice:USER");
        // Both keys are expected after two separate calls, so the second call must merge into the
        // existing parameters rather than replace them.
        assertEquals(database.getParameters(), Map.of("a", "1", "b", "2"));
    }

    @Test
    public void testColumnsOnTableAndPartition()
            throws Exception
    {
        createTable("cols", HiveStorageFormat.TEXTFILE, Map.of(), "p1");
        List<ColumnMetadata> added = List.of(new ColumnMetadata("x", BigintType.BIGINT));
        // An empty partition list makes the change apply to the table; the next call names p1 and
        // changes that partition instead, so both end up as id, name, x.
        metastore.addColumns(identity, DB, "cols", added, translator, List.of(), false);
        metastore.addColumns(identity, DB, "cols", added, translator, List.of("p1"), false);
        assertEquals(columns(raw.get_table(DB, "cols").getSd()), "id:int,name:string,x:bigint");
        assertEquals(columns(raw.get_partition(DB, "cols", List.of("p1")).getSd()), "id:int,name:string,x:bigint");

        List<ColumnMetadata> replaced = List.of(new ColumnMetadata("y", DoubleType.DOUBLE), new ColumnMetadata("name", BigintType.BIGINT));
        // The partition gets both new columns, while the table gets only sublist(1, 2), which is
        // name:bigint, so the two descriptors now differ.
        metastore.replaceColumns(identity, DB, "cols", replaced, translator, List.of("p1"), false);
        metastore.replaceColumns(identity, DB, "cols", replaced.subList(1, 2), translator, List.of(), false);
        assertEquals(columns(raw.get_partition(DB, "cols", List.of("p1")).getSd()), "y:double,name:bigint");
        assertEquals(columns(raw.get_table(DB, "cols").getSd()), "name:bigint");

        // Renames name to title on the table only and sets a column comment; the type stays
        // bigint.
        metastore.alterColumn(identity, DB, "cols", List.of(), "name", "title", new HiveType("bigint"), Optional.of("the title"), false, Optional.empty(), false);
        assertEquals(columns(raw.get_table(DB, "cols").getSd()), "title:bigint");
        // A value of "missing" in the last optional argument is expected to fail with
        // COLUMN_NOT_FOUND, and the next check confirms the table's columns stayed as they were.
        assertFails(COLUMN_NOT_FOUND, () -> metastore.alterColumn(identity, DB, "cols", List.of(), "title", "title", new HiveType("bigint"), Optional.empty(), false, Optional.of("missing"), false));
        assertEquals(columns(raw.get_table(DB, "cols").getSd()), "title:bigint");
        // Works on partition p1 alone: y:double becomes z:double and name:bigint is left in place.
        metastore.alterColumn(identity, DB, "cols", List.of("p1"), "y", "z", new HiveType("double"), Optional.empty(), false, Optional.empty(), false);
        assertEquals(columns(raw.get_partition(DB, "cols", List.of("p1")).getSd()), "z:double,name:bigint");
    }

    @Test
    public void testStoragePropertiesAndFileFormat()
            throws Exception
    {
        createTable("storage", HiveStorageFormat.TEXTFILE, Map.of(), "p1");
        // Bucketing and sort settings given once for the table are expected on the table and on
        // its partition p1, which the loop checks in turn.
        metastore.alterTableStorageProperties(DB, "storage", Map.of("bucketed_by", List.of("id"), "bucket_count", "4", "sorted_by", List.of("name")));
        for (StorageDescriptor sd : List.of(raw.get_table(DB, "storage").getSd(), raw.get_partition(DB, "storage", List.of("p1")).getSd())) {
            assertEquals(sd.getNumBuckets(), 4);
            assertEquals(sd.getBucketCols(), List.of("id"));
            assertEquals(sd.getSortCols().get(0).getCol(), "name");
        }

        metastore.alterFileFormat(identity, DB, "storage", List.of(), " orc");
        // Table and partition take different formats here, ORC for the table and Parquet for p1,
        // and each is checked on its own descriptor.
        metastore.alterFileFormat(identity, DB, "storage", List.of("p1"), "parquet");
        assertEquals(raw.get_table(DB, "storage").getSd().getInputFormat(), HiveStorageFormat.ORC.getInputFormat());
        assertEquals(raw.get_partition(DB, "storage", List.of("p1")).getSd().getSerdeInfo().getSerializationLib(), HiveStorageFormat.PARQUET.getSerDe());
        // Sets p1's storage format straight to Avro through alterPartition, overriding the Parquet
        // format set just before.
        metastore.alterPartition(identity, DB, "storage", List.of("p1"), storageFormat(HiveStorageFormat.AVRO));
        assertEquals(raw.get_partition(DB, "storage", List.of("p1")).getSd().getInputFormat(), HiveStorageFormat.AVRO.getInputFormat());
        // A format name of "json" is expected to be refused.
        expectThrows(PrestoException.class, () -> metastore.alterFileFormat(identity, DB, "storage", List.of(), "json"));
    }

    @Test
    public void testLocationsAndProperties()
            throws Exception
    {
        createTable("places", HiveStorageFormat.TEXTFILE, Map.of(), "p1");
        // Locations are passed as "file:" plus the temp directory path, and the checks compare the
        // stored strings exactly.
        String tableLocation = "file:" + Files.createTempDirectory("table");
        String partitionLocation = "file:" + Files.createTempDirectory("partition");
        metastore.setTableLocation(identity, DB, "places", tableLocation);
        metastore.setPartitionLocation(identity, DB, "places", partitionLocation, List.of("p1"));
        metastore.setProperties(DB, "places", Map.of("k", "v"));
        Table table = raw.get_table(DB, "places");
        assertEquals(table.getSd().getLocation(), tableLocation);
        assertEquals(table.getParameters().get("k"), "v");
        assertEquals(raw.get_partition(DB, "places", List.of("p1")).getSd().getLocation(), partitionLocation);

        // Built with the same helper as a table, then turned into a virtual view with its SQL text
        // and created over the raw client, so that setViewProperties has a view to work on.
        Table view = table("view1", HiveStorageFormat.TEXTFILE, Map.of());
        view.setTableType(TableType.VIRTUAL_VIEW.name());
        view.setViewOriginalText("SELECT 1");
        view.setViewExpandedText("SELECT 1");
        raw.create_table(view);
        metastore.setViewProperties(identity, DB, "view1", Map.of("comment", "a view"));
        assertEquals(raw.get_table(DB, "view1").getParameters().get("comment"), "a view");
    }

    @Test
    public void testTruncate()
            throws Exception
    {
        createTable("trunc", HiveStorageFormat.TEXTFILE, Map.of(), "p1", "p2");
        // Writes a data file into each partition's directory before truncating, so file existence
        // shows which partitions were emptied.
        Path p1 = dataFile(raw.get_partition(DB, "trunc", List.of("p1")));
        Path p2 = dataFile(raw.get_partition(DB, "trunc", List.of("p2")));
        // Naming only "p=p1" must remove p1's file and leave p2's; the null below then truncates
        // the whole table, removing p2's file too.
        metastore.truncate(DB, "trunc", List.of("p=p1"));
        assertFalse(Files.exists(p1));
        assertTrue(Files.exists(p2));
        metastore.truncate(DB, "trunc", null);
        assertFalse(Files.exists(p2));
    }

    @Test
    public void testRenameExchangeAndDropPartitions()
            throws Exception
    {
        createTable("source", HiveStorageFormat.TEXTFILE, Map.of(), "p1", "p2");
        createTable("target", HiveStorageFormat.TEXTFILE, Map.of());
        // p1 becomes p3 at a location under the source table; the -1 limit on get_partition_names
        // asks for all names.
        metastore.renamePartition(identity, DB, "source", List.of("p1"), partition("source", "p3"));
        assertEquals(raw.get_partition_names(DB, "source", (short) -1), List.of("p=p2", "p=p3"));

        // Moves the partition with p = p3 from source to target, leaving source with only p2.
        metastore.exchangePartitions(Map.of("p", "p3"), DB, "source", DB, "target");
        assertEquals(raw.get_partition_names(DB, "target", (short) -1), List.of("p=p3"));

        // After p1 was renamed and p3 moved out, dropping p2 with data deletion leaves source with
        // no partitions.
        metastore.dropPartition(identity, DB, "source", List.of("p2"), true);
        assertEquals(raw.get_partition_names(DB, "source", (short) -1), List.of());
    }

    @Test
    public void testValidTransactionList()
            throws Exception
    {
        // Only a table flagged transactional is used to allocate a write id for the newly opened
        // transaction.
        createTable("acid", HiveStorageFormat.ORC, Map.of("transactional", "true"));
        long transaction = metastore.openTransaction(identity);
        assertTrue(metastore.allocateWriteId(identity, DB, "acid", transaction) > 0);
        // The open transaction is expected to be invalid in the snapshot, while the id just below
        // it is expected to be valid.
        ValidTxnList validTxnList = metastore.getValidTxnList();
        assertFalse(validTxnList.isTxnValid(transaction));
        assertTrue(validTxnList.isTxnValid(transaction - 1));
    }

    @Test
    public void testRulesAndErrorPaths()
            throws Exception
    {
        createTable("rules", HiveStorageFormat.ORC, Map.of(), "p1");
        createTable("acid_rules", HiveStorageFormat.ORC, Map.of("transactional", "true"));
        // Owner type "role" is expected to fail with INVALID_PRIVILEGE, bucketing by the partition
        // column p with NOT_SUPPORTED, and property or format changes on the transactional table
        // with NOT_SUPPORTED.
        assertFails(INVALID_PRIVILEGE, () -> metastore.setDatabaseOwner(identity, DB, "r", "role"));
        assertFails(NOT_SUPPORTED, () -> metastore.alterTableStorageProperties(DB, "rules", Map.of("bucketed_by", List.of("p"), "bucket_count", "2")));
        assertFails(NOT_SUPPORTED, () -> metastore.setProperties(DB, "acid_rules", Map.of("k", "v")));
        assertFails(NOT_SUPPORTED, () -> metastore.alterFileFormat(identity, DB, "acid_rules", List.of(), "orc"));

        // ORC tables take renames and comments only; partition columns are not altered.
        HiveType string = new HiveType("string");
        // Shared empty value for the comment and the last optional argument in the calls below.
        Optional<String> none = Optional.empty();
        // Each of these must fail: changing id from int to bigint, passing true for the flag after
        // the comment, and renaming the partition column p.
        expectThrows(PrestoException.class, () -> metastore.alterColumn(identity, DB, "rules", List.of(), "id", "id", new HiveType("bigint"), none, false, none, false));
        expectThrows(PrestoException.class, () -> metastore.alterColumn(identity, DB, "rules", List.of(), "name", "name", string, none, true, none, false));
        expectThrows(PrestoException.class, () -> metastore.alterColumn(identity, DB, "rules", List.of(), "p", "q", string, none, false, none, false));
        // Renaming name to label with a comment keeps the type, so it is accepted on this ORC
        // table.
        metastore.alterColumn(identity, DB, "rules", List.of(), "name", "label", string, Optional.of("renamed"), false, none, false);

        // An unknown partition.
        expectThrows(PartitionNotFoundException.class, () -> metastore.addColumns(identity, DB, "rules", List.of(), translator, List.of("p9"), false));
        // Setting a location on the unknown partition p9 is expected to raise
        // PartitionNotFoundException, the same as adding columns to it.
        expectThrows(PartitionNotFoundException.class, () -> metastore.setPartitionLocation(identity, DB, "rules", "file:/tmp", List.of("p9")));
        // The metastore's refusal to rename a missing partition is tried 1 + max-retries times.
        long failures = thrift.stats.getRenamePartition().getFailures();
        expectThrows(PrestoException.class, () -> metastore.renamePartition(identity, DB, "rules", List.of("p9"), partition("rules", "p8")));
        // With two retries configured in setUp, the count grows by 1 + 2 = 3.
        assertEquals(thrift.stats.getRenamePartition().getFailures(), failures + 3);

        // A missing table; a PrestoException ends the retries at once.
        expectThrows(TableNotFoundException.class, () -> metastore.alterTableStorageProperties(DB, "missing", Map.of()));
        // Both the storage-property and the plain property edits on a missing table are expected
        // to report TableNotFoundException.
        expectThrows(TableNotFoundException.class, () -> metastore.setProperties(DB, "missing", Map.of()));
        failures = thrift.stats.getAlterTable().getFailures();
        expectThrows(TableNotFoundException.class, () -> thrift.alterTable(DB, "missing", new Table(), false));
        // A single added failure shows that alterTable gave up after its first attempt.
        assertEquals(thrift.stats.getAlterTable().getFailures(), failures + 1);
        // The metastore fails inside on truncating a missing table.
        assertFails(HIVE_METASTORE_ERROR, () -> metastore.truncate(DB, "missing", null));
    }

    /**
     * Expects the call to throw and compares the thrown error code with the given one.
     */
    private static void assertFails(ErrorCodeSupplier errorCode, ThrowingRunnable call)
    {
        assertEquals(expectThrows(PrestoException.class, call).getErrorCode(), errorCode);
    }

    /**
     * Builds a managed table with data columns id:int and name:string and one string partition key
     * p, using the serde and the input and output formats of the given storage format; it sets no
     * location.
     */
    private Table table(String name, HiveStorageFormat format, Map<String, String> parameters)
    {
        StorageDescriptor sd = new StorageDescriptor();
        sd.setCols(List.of(new FieldSchema("id", "int", null), new FieldSchema("name", "string", null)));
        sd.setSerdeInfo(new SerDeInfo(null, format.getSerDe(), Map.of()));
        sd.setInputFormat(format.getInputFormat());
        sd.setOutputFormat(format.getOutputFormat());
        return new Table(name, DB, "user", 0, 0, 0, sd, List.of(new FieldSchema("p", "string", null)), parameters, null, null, TableType.MANAGED_TABLE.name());
    }

    private void createTable(String name, HiveStorageFormat format, Map<String, String> parameters, String... partitionValues)
            throws Exception
    {
        // Partitions are added after the table is created so that each one can copy the table's
        // descriptor as stored.
        raw.create_table(table(name, format, parameters));
        for (String value : partitionValues) {
            // The copy gives the partition the table's columns and formats; its location is
            // cleared rather than shared with the table, and the truncate test relies on each
            // partition having its own directory.
            StorageDescriptor sd = raw.get_table(DB, name).getSd().deepCopy();
            sd.setLocation(null);
            raw.add_partition(new Partition(List.of(value), DB, name, 0, 0, sd, Map.of()));
        }
    }

    /**
     * Builds the replacement partition for renamePartition; for table "source" and value "p3", the
     * location is the table location plus "/p=p3" and the name is "p=p3", with empty statistics.
     */
    private PartitionWithStatistics partition(String table, String value)
            throws Exception
    {
        String location = raw.get_table(DB, table).getSd().getLocation() + "/p=" + value;
        io.braberix.plugin.hive.metastore.Partition partition = io.braberix.plugin.hive.metastore.Partition.builder()
                .setDatabaseName(DB).setTableName(table).setValues(List.of(value))
                .setColumns(List.of(new Column("id", new HiveType("int"), Optional.empty()), new Column("name", new HiveType("string"), Optional.empty())))
                .withStorage(storage -> storage.setStorageFormat(storageFormat(HiveStorageFormat.TEXTFILE)).setLocation(location))
                .build();
        return new PartitionWithStatistics(partition, "p=" + value, PartitionStatistics.empty());
    }

    private static StorageFormat storageFormat(HiveStorageFormat format)
    {
        // Packs a Hive storage format into the serde, input-format and output-format triple that
        // the chain's storage values use.
        return StorageFormat.create(format.getSerDe(), format.getInputFormat(), format.getOutputFormat());
    }

    private static Path dataFile(Partition partition)
            throws Exception
    {
        // The partition location must be a URI such as "file:/..." for Path.of to accept it; the
        // file is placed directly in that directory.
        Path file = Path.of(new java.net.URI(partition.getSd().getLocation())).resolve("data.txt");
        // Writes one tab-separated row so the file is not empty.
        Files.writeString(file, "1\tx\n");
        return file;
    }

    private static String columns(StorageDescriptor sd)
    {
        // Renders columns as "name:type" joined by commas, e.g. "id:int,name:string", so that one
        // string equality checks both names and order.
        return sd.getCols().stream().map(column -> column.getName() + ":" + column.getType()).collect(Collectors.joining(","));
    }
}
