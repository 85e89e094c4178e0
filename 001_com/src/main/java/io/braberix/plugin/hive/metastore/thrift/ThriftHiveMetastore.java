/*
 * Every operation goes through call. For each attempt, call builds a RetryDriver from the config,
 * borrows a client from the locator, runs one Thrift request and closes the client before the
 * attempt ends. The classes passed to call end the retries early; every driver also stops on
 * PrestoException, NullPointerException, IllegalStateException and IllegalArgumentException.
 * Lookups are wrapped by orEmpty, so a NoSuchObjectException becomes an empty Optional inside the
 * attempt and is never retried. Partition statistics combine each partition's parameters with
 * column statistics fetched in a single request.
 */
package io.braberix.plugin.hive.metastore.thrift;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import io.braberix.plugin.hive.PartitionNotFoundException;
import io.braberix.plugin.hive.PartitionStatistics;
import io.braberix.plugin.hive.authentication.HiveIdentity;
import io.braberix.plugin.hive.metastore.PartitionWithStatistics;
import io.braberix.spi.PrestoException;
import io.braberix.spi.connector.SchemaNotFoundException;
import io.braberix.spi.connector.SchemaTableName;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.hadoop.hive.metastore.api.AlreadyExistsException;
import org.apache.hadoop.hive.metastore.api.ColumnStatisticsObj;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.InvalidObjectException;
import org.apache.hadoop.hive.metastore.api.InvalidOperationException;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.utils.FileUtils;
import org.apache.thrift.TException;

import static com.google.common.collect.ImmutableList.toImmutableList;
import static io.braberix.plugin.hive.HiveErrorCode.HIVE_METASTORE_ERROR;
import static io.braberix.plugin.hive.metastore.thrift.ThriftMetastoreUtil.getHiveBasicStatistics;

/**
 * Makes each metastore call on a client of the locator, under the retry loop, and counts it in
 * the statistics of its operation. A missing object gives an empty result or a not-found error;
 * other Thrift failures become HIVE_METASTORE_ERROR. The calls with rules of their own (truncate,
 * renamePartition, alterTable with cascade, exchangePartitions, alterPartition, getValidTxnList)
 * are the subclass's.
 */
public abstract class ThriftHiveMetastore
        implements ThriftMetastore
{
    /**
     * Protected so that subclasses can borrow clients for requests that do not go through call.
     * Each client taken must be closed.
     */
    protected final MetastoreLocator clientProvider;
    /**
     * One stats holder per metastore instance, looked up by the operation name given to call.
     */
    protected final ThriftMetastoreStats stats = new ThriftMetastoreStats();
    private final ThriftHiveMetastoreConfig config;

    protected ThriftHiveMetastore(MetastoreLocator metastoreLocator, ThriftHiveMetastoreConfig config)
    {
        this.clientProvider = metastoreLocator;
        this.config = config;
    }

    protected RetryDriver retry()
    {
        // Builds a fresh driver for each call. stopOn returns new drivers, so the stop classes of
        // one call never carry over to another.
        return RetryDriver.retry(config);
    }

    /**
     * Restores the thread's interrupt flag for an InterruptedException, rethrows any unchecked
     * throwable as it is, and wraps a checked one in RuntimeException. Callers write "throw
     * propagate(e)" so the compiler sees that the method ends there.
     */
    protected static RuntimeException propagate(Throwable throwable)
    {
        if (throwable instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        Throwables.throwIfUnchecked(throwable);
        return new RuntimeException(throwable);
    }

    @Override
    public List<String> getAllDatabases()
    {
        return call("getAllDatabases", ThriftMetastoreClient::getAllDatabases);
    }

    @Override
    public Optional<Database> getDatabase(String databaseName)
    {
        return call("getDatabase", orEmpty(client -> client.getDatabase(databaseName)));
    }

    @Override
    public void alterDatabase(HiveIdentity identity, String databaseName, Database database)
    {
        // A MetaException ends the retries at once and surfaces as HIVE_METASTORE_ERROR. A missing
        // database becomes SchemaNotFoundException inside the attempt.
        call("alterDatabase", client -> {
            try {
                client.alterDatabase(databaseName, database);
                return null;
            }
            catch (NoSuchObjectException e) {
                throw new SchemaNotFoundException(databaseName);
            }
        }, MetaException.class);
    }

    @Override
    public Optional<Table> getTable(HiveIdentity identity, String databaseName, String tableName)
    {
        // Both forms make the same request.
        return getTable(databaseName, tableName);
    }

    @Override
    public Optional<Table> getTable(String databaseName, String tableName)
    {
        return call("getTable", orEmpty(client -> client.getTable(databaseName, tableName)));
    }

    @Override
    public void createTable(HiveIdentity identity, Table table)
    {
        call("createTable", client -> {
            // None of the four listed failures is retried, so an existing table or a bad
            // definition is reported from the first attempt. Other Thrift failures are retried.
            client.createTable(table);
            return null;
        }, AlreadyExistsException.class, InvalidObjectException.class, MetaException.class, NoSuchObjectException.class);
    }

    @Override
    public void alterTable(HiveIdentity identity, String databaseName, String tableName, Table table)
    {
        // The forms without a cascade flag pass false. All three overloads end in the
        // four-argument alterTable that the subclass supplies.
        alterTable(databaseName, tableName, table, false);
    }

    @Override
    public void alterTable(HiveIdentity identity, String databaseName, String tableName, Table table, boolean cascade)
    {
        alterTable(databaseName, tableName, table, cascade);
    }

    @Override
    public void alterTable(String databaseName, String tableName, Table table)
    {
        alterTable(databaseName, tableName, table, false);
    }

    @Override
    public Optional<List<String>> getPartitionNames(HiveIdentity identity, String databaseName, String tableName)
    {
        return call("getPartitionNames", orEmpty(client -> client.getPartitionNames(databaseName, tableName)));
    }

    @Override
    public Optional<Partition> getPartition(HiveIdentity identity, String databaseName, String tableName, List<String> partitionValues)
    {
        return call("getPartition", orEmpty(client -> client.getPartition(databaseName, tableName, partitionValues)));
    }

    @Override
    public Optional<List<Partition>> getPartitions(String databaseName, String tableName, short maxParts)
    {
        return call("getPartitions", orEmpty(client -> client.getPartitions(databaseName, tableName, maxParts)));
    }

    @Override
    public List<Partition> getPartitionsByNames(HiveIdentity identity, String databaseName, String tableName, List<String> partitionNames)
    {
        // Not wrapped in orEmpty, so a NoSuchObjectException is retried like any other Thrift
        // failure and, once the attempts run out, surfaces as HIVE_METASTORE_ERROR.
        return call("getPartitionsByNames", client -> client.getPartitionsByNames(databaseName, tableName, partitionNames));
    }

    @Override
    public void addPartitions(HiveIdentity identity, String databaseName, String tableName, List<PartitionWithStatistics> partitions)
    {
        // Converted once before the call, so every retry sends the same list, and a conversion
        // failure happens before any client is taken.
        List<Partition> apiPartitions = partitions.stream().map(ThriftMetastoreUtil::toMetastoreApiPartition).collect(toImmutableList());
        call("addPartitions", client -> {
            client.addPartitions(apiPartitions);
            return null;
        }, AlreadyExistsException.class, InvalidObjectException.class, MetaException.class);
    }

    /**
     * Writes the partition as it is, leaving its statistics to whatever its parameters say.
     */
    protected void alterPartitionWithoutStatistics(HiveIdentity identity, String databaseName, String tableName, Partition partition)
    {
        call("alterPartition", client -> {
            client.alterPartition(databaseName, tableName, partition);
            return null;
        }, InvalidOperationException.class, MetaException.class);
    }

    @Override
    public void alterPartitions(String databaseName, String tableName, List<Partition> partitions)
    {
        call("alterPartitions", client -> {
            client.alterPartitions(databaseName, tableName, partitions);
            return null;
        }, InvalidOperationException.class, MetaException.class);
    }

    @Override
    public void dropPartition(HiveIdentity identity, String databaseName, String tableName, List<String> partitionValues, boolean deleteData)
    {
        // A missing partition becomes PartitionNotFoundException, naming the table and the values
        // that were asked for. A MetaException is not retried.
        call("dropPartition", client -> {
            try {
                client.dropPartition(databaseName, tableName, partitionValues, deleteData);
                return null;
            }
            catch (NoSuchObjectException e) {
                throw new PartitionNotFoundException(new SchemaTableName(databaseName, tableName), partitionValues);
            }
        }, MetaException.class);
    }

    /**
     * The basic statistics kept in the table's parameters; table-level column statistics are not
     * read.
     */
    @Override
    public PartitionStatistics getTableStatistics(HiveIdentity identity, Table table)
    {
        // Makes no metastore request, and the column statistics map is always empty.
        return new PartitionStatistics(getHiveBasicStatistics(table.getParameters()), Map.of());
    }

    @Override
    public Map<String, PartitionStatistics> getPartitionStatistics(HiveIdentity identity, Table table, List<Partition> partitions)
    {
        // Partition names are rebuilt from these key names and each partition's values, following
        // the declared order of the keys.
        List<String> partitionKeys = table.getPartitionKeys().stream().map(FieldSchema::getName).collect(toImmutableList());
        // Statistics are requested for every column in the table's storage descriptor.
        List<String> columns = table.getSd().getCols().stream().map(FieldSchema::getName).collect(toImmutableList());
        // One key per partition. For example, keys [country, hr] with values [us, 5] give
        // "country=us/hr=5". Two partitions with the same values make toImmutableMap throw
        // IllegalArgumentException.
        Map<String, Partition> partitionsByName = partitions.stream()
                .collect(ImmutableMap.toImmutableMap(partition -> FileUtils.makePartName(partitionKeys, partition.getValues()), partition -> partition));
        // A single request covers all partitions and columns and runs under the retry loop. The
        // reply is looked up below by the names built above.
        Map<String, List<ColumnStatisticsObj>> columnStatistics = call("getPartitionStatistics", client -> client.getPartitionColumnStatistics(table.getDbName(), table.getTableName(), List.copyOf(partitionsByName.keySet()), columns));
        ImmutableMap.Builder<String, PartitionStatistics> result = ImmutableMap.builder();
        // Basic statistics come from each partition's own parameters, and a partition absent from
        // the reply gets an empty column map. Two statistics objects with the same column name
        // would make toImmutableMap throw.
        partitionsByName.forEach((name, partition) -> result.put(name,
                new PartitionStatistics(getHiveBasicStatistics(partition.getParameters()), columnStatistics.getOrDefault(name, List.of()).stream()
                        .collect(ImmutableMap.toImmutableMap(ColumnStatisticsObj::getColName, ThriftMetastoreUtil::fromMetastoreApiColumnStatistics)))));
        return result.build();
    }

    @Override
    public long openTransaction(HiveIdentity identity)
    {
        // A missing user name is sent as an empty string.
        return call("openTransaction", client -> client.openTransaction(identity.getUsername().orElse("")));
    }

    @Override
    public long allocateWriteId(HiveIdentity identity, String databaseName, String tableName, long transactionId)
    {
        return call("allocateWriteId", client -> client.allocateTableWriteId(databaseName, tableName, transactionId));
    }

    @Override
    public void commitTransaction(long transactionId)
    {
        // No extra stop classes are given, so a failed commit is retried up to the configured
        // number of attempts, like any Thrift failure.
        call("commitTransaction", client -> {
            client.commitTransaction(transactionId);
            return null;
        });
    }

    @Override
    public void abortTransaction(long transactionId)
    {
        call("abortTransaction", client -> {
            client.abortTransaction(transactionId);
            return null;
        });
    }

    /**
     * Runs one call on a client of the locator under the retry loop, not retrying the given
     * exception classes.
     */
    @SafeVarargs
    private <T> T call(String name, ClientCall<T> call, Class<? extends Exception>... stopOn)
    {
        try {
            return retry()
                    .stopOn(stopOn)
                    .stopOnIllegalExceptions()
                    .run(name, stats.get(name).wrap(() -> {
                        // try-with-resources closes the client even when the request throws, so a
                        // failed attempt does not keep its client, and the next attempt asks the
                        // locator for a new one.
                        try (ThriftMetastoreClient client = clientProvider.createMetastoreClient()) {
                            return call.call(client);
                        }
                    }));
        }
        catch (TException e) {
            throw new PrestoException(HIVE_METASTORE_ERROR, e);
        }
        catch (Exception e) {
            // Any other failure goes through propagate, including an unchecked one from the
            // request or an InterruptedException from the retry pause.
            throw propagate(e);
        }
    }

    /**
     * Catches only NoSuchObjectException; other Thrift failures pass on to the retry loop. A null
     * result from the request would make Optional.of throw NullPointerException, which the driver
     * does not retry.
     */
    private static <T> ClientCall<Optional<T>> orEmpty(ClientCall<T> call)
    {
        return client -> {
            try {
                return Optional.of(call.call(client));
            }
            catch (NoSuchObjectException e) {
                return Optional.empty();
            }
        };
    }

    /**
     * Like Callable, but it takes the borrowed client and may throw TException, so request code
     * needs no try block of its own.
     */
    private interface ClientCall<T>
    {
        T call(ThriftMetastoreClient client)
                throws TException;
    }
}
