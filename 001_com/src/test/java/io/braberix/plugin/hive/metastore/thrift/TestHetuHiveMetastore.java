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
import io.braberix.spi.PrestoException;
import io.braberix.spi.connector.ColumnMetadata;
import io.braberix.spi.connector.TableNotFoundException;
import io.braberix.spi.type.BigintType;
import io.braberix.spi.type.DoubleType;
import io.braberix.testing.TestingConnectorSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import static io.braberix.spi.StandardErrorCode.INVALID_PRIVILEGE;
import static io.braberix.spi.StandardErrorCode.NOT_SUPPORTED;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

/**
 * The metastore chain against a real Hive metastore: each edit goes through
 * HetuBridgingHiveMetastore and HetuThriftHiveMetastore and is read back from the server.
 */
public class TestHetuHiveMetastore
{
    private static final String DB = "chain";

    private final HiveIdentity identity = new HiveIdentity(new TestingConnectorSession("user", List.of(), Map.of()));
    private ThriftHiveMetastore.Client raw;
    private HetuThriftHiveMetastore thrift;
    private HetuBridgingHiveMetastore metastore;

    @BeforeClass
    public void setUp()
            throws Exception
    {
        int port = HiveMetastoreServer.sharedPort();
        ThriftHiveMetastoreConfig config = new ThriftHiveMetastoreConfig().setMetastoreUris("thrift://localhost:" + port).setMaxRetries(2)
                .setBackoffDelay(new Duration(10, TimeUnit.MILLISECONDS));
        thrift = new HetuThriftHiveMetastore(new PooledMetastoreLocator(new MetastoreClientFactory(config), config), config);
        metastore = new HetuBridgingHiveMetastore(thrift);
        TSocket socket = new TSocket("localhost", port, 20000);
        socket.open();
        raw = new ThriftHiveMetastore.Client(new TBinaryProtocol(socket));
        raw.create_database(new Database(DB, "", null, new HashMap<>()));
    }

    @Test
    public void testSchemaOwnerAndProperties()
            throws Exception
    {
        metastore.setDatabaseOwner(identity, DB, "alice", "USER");
        metastore.setDatabaseDbProperties(identity, DB, Map.of("a", "1"));
        metastore.setDatabaseDbProperties(identity, DB, Map.of("b", "2"));
        Database database = raw.get_database(DB);
        assertEquals(database.getOwnerName(), "alice");
        assertEquals(database.getOwnerType().name(), "USER");
        assertEquals(database.getParameters().get("a"), "1");
        assertEquals(database.getParameters().get("b"), "2");
    }

    @Test
    public void testColumnsOnTableAndPartition()
            throws Exception
    {
        createTable("cols", HiveStorageFormat.TEXTFILE, Map.of(), "p1");
        List<ColumnMetadata> added = List.of(new ColumnMetadata("x", BigintType.BIGINT));
        metastore.addColumns(identity, DB, "cols", added, new HiveTypeTranslator(), List.of(), false);
        metastore.addColumns(identity, DB, "cols", added, new HiveTypeTranslator(), List.of("p1"), false);
        assertEquals(columns(raw.get_table(DB, "cols").getSd()), "id:int,name:string,x:bigint");
        assertEquals(columns(raw.get_partition(DB, "cols", List.of("p1")).getSd()), "id:int,name:string,x:bigint");

        metastore.replaceColumns(identity, DB, "cols", List.of(new ColumnMetadata("y", DoubleType.DOUBLE)), new HiveTypeTranslator(), List.of("p1"), false);
        assertEquals(columns(raw.get_partition(DB, "cols", List.of("p1")).getSd()), "y:double");

        metastore.alterColumn(identity, DB, "cols", List.of(), "name", "title", new HiveType("string"), Optional.of("the title"), false, Optional.empty(), false);
        assertEquals(columns(raw.get_table(DB, "cols").getSd()), "id:int,title:string,x:bigint");
        metastore.alterColumn(identity, DB, "cols", List.of("p1"), "y", "z", new HiveType("double"), Optional.empty(), false, Optional.empty(), false);
        assertEquals(columns(raw.get_partition(DB, "cols", List.of("p1")).getSd()), "z:double");
    }

    @Test
    public void testStoragePropertiesAndFileFormat()
            throws Exception
    {
        createTable("storage", HiveStorageFormat.TEXTFILE, Map.of(), "p1");
        metastore.alterTableStorageProperties(DB, "storage", Map.of("bucketed_by", List.of("id"), "bucket_count", "4", "sorted_by", List.of("name")));
        for (StorageDescriptor sd : List.of(raw.get_table(DB, "storage").getSd(), raw.get_partition(DB, "storage", List.of("p1")).getSd())) {
            assertEquals(sd.getNumBuckets(), 4);
            assertEquals(sd.getBucketCols(), List.of("id"));
            assertEquals(sd.getSortCols().get(0).getCol(), "name");
        }

        metastore.alterFileFormat(identity, DB, "storage", List.of(), " orc");
        metastore.alterFileFormat(identity, DB, "storage", List.of("p1"), "parquet");
        metastore.alterPartition(identity, DB, "storage", List.of("p1"), StorageFormat.create(HiveStorageFormat.AVRO.getSerDe(), HiveStorageFormat.AVRO.getInputFormat(), HiveStorageFormat.AVRO.getOutputFormat()));
        assertEquals(raw.get_table(DB, "storage").getSd().getInputFormat(), HiveStorageFormat.ORC.getInputFormat());
        assertEquals(raw.get_partition(DB, "storage", List.of("p1")).getSd().getSerdeInfo().getSerializationLib(), HiveStorageFormat.AVRO.getSerDe());
        expectThrows(PrestoException.class, () -> metastore.alterFileFormat(identity, DB, "storage", List.of(), "json"));
    }

    @Test
    public void testLocationsAndProperties()
            throws Exception
    {
        createTable("places", HiveStorageFormat.TEXTFILE, Map.of(), "p1");
        String tableLocation = "file:" + Files.createTempDirectory("table");
        String partitionLocation = "file:" + Files.createTempDirectory("partition");
        metastore.setTableLocation(identity, DB, "places", tableLocation);
        metastore.setPartitionLocation(identity, DB, "places", partitionLocation, List.of("p1"));
        metastore.setProperties(DB, "places", Map.of("k", "v"));
        assertEquals(raw.get_table(DB, "places").getSd().getLocation(), tableLocation);
        assertEquals(raw.get_table(DB, "places").getParameters().get("k"), "v");
        assertEquals(raw.get_partition(DB, "places", List.of("p1")).getSd().getLocation(), partitionLocation);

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
        Path p1 = dataFile(raw.get_partition(DB, "trunc", List.of("p1")));
        Path p2 = dataFile(raw.get_partition(DB, "trunc", List.of("p2")));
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
        metastore.renamePartition(identity, DB, "source", List.of("p1"), partition("source", "p3"));
        assertEquals(raw.get_partition_names(DB, "source", (short) -1), List.of("p=p2", "p=p3"));

        metastore.exchangePartitions(Map.of("p", "p3"), DB, "source", DB, "target");
        assertEquals(raw.get_partition_names(DB, "target", (short) -1), List.of("p=p3"));

        metastore.dropPartition(identity, DB, "source", List.of("p2"), true);
        assertEquals(raw.get_partition_names(DB, "source", (short) -1), List.of());
    }

    @Test
    public void testValidTransactionList()
    {
        createTable("acid", HiveStorageFormat.ORC, Map.of("transactional", "true"));
        long transaction = metastore.openTransaction(identity);
        assertTrue(metastore.allocateWriteId(identity, DB, "acid", transaction) > 0);
        ValidTxnList validTxnList = metastore.getValidTxnList();
        assertFalse(validTxnList.isTxnValid(transaction));
        assertTrue(validTxnList.isTxnValid(transaction - 1));
    }

    @Test
    public void testRulesAndErrorPaths()
    {
        createTable("rules", HiveStorageFormat.ORC, Map.of(), "p1");
        createTable("acid_rules", HiveStorageFormat.ORC, Map.of("transactional", "true"));
        assertEquals(expectThrows(PrestoException.class, () -> metastore.setDatabaseOwner(identity, DB, "r", "role")).getErrorCode(), INVALID_PRIVILEGE);
        assertEquals(expectThrows(PrestoException.class, () -> metastore.alterTableStorageProperties(DB, "rules", Map.of("bucketed_by", List.of("p"), "bucket_count", "2")))
                .getErrorCode(), NOT_SUPPORTED);
        assertEquals(expectThrows(PrestoException.class, () -> metastore.setProperties(DB, "acid_rules", Map.of("k", "v"))).getErrorCode(), NOT_SUPPORTED);
        assertEquals(expectThrows(PrestoException.class, () -> metastore.alterFileFormat(identity, DB, "acid_rules", List.of(), "orc")).getErrorCode(), NOT_SUPPORTED);

        // ORC tables take renames and comments only: no type change, no move.
        HiveType string = new HiveType("string");
        expectThrows(PrestoException.class, () -> metastore.alterColumn(identity, DB, "rules", List.of(), "id", "id", new HiveType("bigint"), Optional.empty(), false, Optional.empty(), false));
        expectThrows(PrestoException.class, () -> metastore.alterColumn(identity, DB, "rules", List.of(), "name", "name", string, Optional.empty(), true, Optional.empty(), false));
        expectThrows(PrestoException.class, () -> metastore.alterColumn(identity, DB, "rules", List.of(), "p", "q", string, Optional.empty(), false, Optional.empty(), false));
        metastore.alterColumn(identity, DB, "rules", List.of(), "name", "label", string, Optional.of("renamed"), false, Optional.empty(), false);

        // An unknown partition is reported as such, and a failure the retries cannot mend is not retried.
        expectThrows(PartitionNotFoundException.class, () -> metastore.addColumns(identity, DB, "rules", List.of(), new HiveTypeTranslator(), List.of("p9"), false));
        expectThrows(PartitionNotFoundException.class, () -> metastore.setPartitionLocation(identity, DB, "rules", "file:/tmp", List.of("p9")));
        // The metastore refuses to rename a partition that does not exist, which the retry loop
        // tries 1 + max-retries times.
        long failures = thrift.stats.getRenamePartition().getFailures();
        expectThrows(PrestoException.class, () -> metastore.renamePartition(identity, DB, "rules", List.of("p9"), partition("rules", "p8")));
        assertEquals(thrift.stats.getRenamePartition().getFailures(), failures + 3);

        // A missing table, which a PrestoException reports at the first attempt.
        expectThrows(TableNotFoundException.class, () -> metastore.alterTableStorageProperties(DB, "missing", Map.of()));
        expectThrows(TableNotFoundException.class, () -> metastore.setProperties(DB, "missing", Map.of()));
        failures = thrift.stats.getAlterTable().getFailures();
        expectThrows(TableNotFoundException.class, () -> thrift.alterTable(DB, "missing", new Table(), false));
        assertEquals(thrift.stats.getAlterTable().getFailures(), failures + 1);
        expectThrows(PrestoException.class, () -> metastore.truncate(DB, "missing", null));
    }

    private Table table(String name, HiveStorageFormat format, Map<String, String> parameters)
    {
        StorageDescriptor sd = new StorageDescriptor();
        sd.setCols(new ArrayList<>(List.of(new FieldSchema("id", "int", null), new FieldSchema("name", "string", null))));
        sd.setSerdeInfo(new SerDeInfo(null, format.getSerDe(), new HashMap<>()));
        sd.setInputFormat(format.getInputFormat());
        sd.setOutputFormat(format.getOutputFormat());
        return new Table(name, DB, "user", 0, 0, 0, sd, List.of(new FieldSchema("p", "string", null)), new HashMap<>(parameters), null, null, TableType.MANAGED_TABLE.name());
    }

    private void createTable(String name, HiveStorageFormat format, Map<String, String> parameters, String... partitionValues)
    {
        try {
            Table table = table(name, format, parameters);
            raw.create_table(table);
            for (String value : partitionValues) {
                StorageDescriptor sd = raw.get_table(DB, name).getSd().deepCopy();
                sd.setLocation(null);
                raw.add_partition(new Partition(List.of(value), DB, name, 0, 0, sd, new HashMap<>()));
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private PartitionWithStatistics partition(String table, String value)
            throws Exception
    {
        String location = raw.get_table(DB, table).getSd().getLocation() + "/p=" + value;
        io.braberix.plugin.hive.metastore.Partition partition = io.braberix.plugin.hive.metastore.Partition.builder()
                .setDatabaseName(DB).setTableName(table).setValues(List.of(value))
                .setColumns(List.of(new Column("id", new HiveType("int"), Optional.empty()), new Column("name", new HiveType("string"), Optional.empty())))
                .withStorage(storage -> storage.setStorageFormat(StorageFormat.create(HiveStorageFormat.TEXTFILE.getSerDe(), HiveStorageFormat.TEXTFILE.getInputFormat(), HiveStorageFormat.TEXTFILE.getOutputFormat())).setLocation(location))
                .build();
        return new PartitionWithStatistics(partition, "p=" + value, PartitionStatistics.empty());
    }

    private static Path dataFile(Partition partition)
            throws Exception
    {
        Path file = Path.of(new java.net.URI(partition.getSd().getLocation())).resolve("data.txt");
        Files.writeString(file, "1\tx\n");
        return file;
    }

    private static String columns(StorageDescriptor sd)
    {
        return sd.getCols().stream().map(column -> column.getName() + ":" + column.getType()).collect(Collectors.joining(","));
    }
}
