/*
 * Serves the connector's metastore reads by calling a ThriftMetastore and converting each Thrift
 * result with ThriftMetastoreUtil. Calls that need the table fetch it first through getApiTable,
 * so a missing table fails with TableNotFoundException before any partition request is made.
 * Partition lookups by name rebuild each partition's name from the table's partition keys and its
 * values, which lets results be matched to the names that were asked for. Transaction calls pass
 * their ids straight through.
 */
package io.braberix.plugin.hive.metastore.thrift;

import com.google.common.collect.ImmutableMap;

import io.braberix.plugin.hive.PartitionStatistics;
import io.braberix.plugin.hive.authentication.HiveIdentity;
import io.braberix.plugin.hive.metastore.Database;
import io.braberix.plugin.hive.metastore.HiveMetastore;
import io.braberix.plugin.hive.metastore.Partition;
import io.braberix.plugin.hive.metastore.Table;
import io.braberix.spi.connector.SchemaTableName;
import io.braberix.spi.connector.TableNotFoundException;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.utils.FileUtils;

import static com.google.common.collect.ImmutableList.toImmutableList;

/**
 * The reads of the metastore interface over a Thrift metastore, converted to the connector's
 * model; the edits are left to the subclass, which works on the Thrift objects.
 */
public abstract class BridgingHiveMetastore
        implements HiveMetastore
{
    /**
     * Every call goes to this one delegate, and the class keeps no other state.
     */
    private final ThriftMetastore delegate;

    protected BridgingHiveMetastore(ThriftMetastore delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public List<String> getAllDatabases()
    {
        return delegate.getAllDatabases();
    }

    @Override
    public Optional<Database> getDatabase(String databaseName)
    {
        // An empty Optional from the delegate stays empty, because map converts only a database
        // that was found.
        return delegate.getDatabase(databaseName).map(ThriftMetastoreUtil::fromMetastoreApiDatabase);
    }

    @Override
    public Optional<Table> getTable(HiveIdentity identity, String databaseName, String tableName)
    {
        return delegate.getTable(identity, databaseName, tableName).map(ThriftMetastoreUtil::fromMetastoreApiTable);
    }

    @Override
    public Optional<Partition> getPartition(HiveIdentity identity, String databaseName, String tableName, List<String> partitionValues)
    {
        return delegate.getPartition(identity, databaseName, tableName, partitionValues).map(ThriftMetastoreUtil::fromMetastoreApiPartition);
    }

    @Override
    public Optional<List<String>> getPartitionNames(HiveIdentity identity, String databaseName, String tableName)
    {
        return delegate.getPartitionNames(identity, databaseName, tableName);
    }

    /**
     * Every name asked for, with the partition of that name or empty when there is none.
     */
    @Override
    public Map<String, Optional<Partition>> getPartitionsByNames(HiveIdentity identity, String databaseName, String tableName, List<String> partitionNames)
    {
        // Fetched first for its partition keys. A missing table throws TableNotFoundException
        // here, even when no partition names are given.
        org.apache.hadoop.hive.metastore.api.Table table = getApiTable(identity, databaseName, tableName);
        // The delegate returns only the partitions it found, so they are keyed by rebuilt name
        // rather than matched by position. For example, keys [country, hr] with values [us, 5]
        // give the name "country=us/hr=5".
        Map<String, org.apache.hadoop.hive.metastore.api.Partition> partitions = byName(table, delegate.getPartitionsByNames(identity, databaseName, tableName, partitionNames));
        ImmutableMap.Builder<String, Optional<Partition>> result = ImmutableMap.builder();
        // Walks the names that were asked for, not the partitions that were found, so the result
        // has one entry per name, in the caller's order. A name repeated in the list makes build
        // throw IllegalArgumentException.
        for (String name : partitionNames) {
            result.put(name, Optional.ofNullable(partitions.get(name)).map(ThriftMetastoreUtil::fromMetastoreApiPartition));
        }
        return result.build();
    }

    @Override
    public PartitionStatistics getTableStatistics(HiveIdentity identity, String databaseName, String tableName)
    {
        // Needs the Thrift table, so a missing table fails with TableNotFoundException rather than
        // returning empty statistics.
        return delegate.getTableStatistics(identity, getApiTable(identity, databaseName, tableName));
    }

    @Override
    public Map<String, PartitionStatistics> getPartitionStatistics(HiveIdentity identity, String databaseName, String tableName, Set<String> partitionNames)
    {
        org.apache.hadoop.hive.metastore.api.Table table = getApiTable(identity, databaseName, tableName);
        // The set is copied into a list because the delegate takes a list. The list follows the
        // set's iteration order.
        List<org.apache.hadoop.hive.metastore.api.Partition> partitions = delegate.getPartitionsByNames(identity, databaseName, tableName, List.copyOf(partitionNames));
        // With ThriftHiveMetastore as the delegate, the result is keyed by names rebuilt from the
        // partitions that were found, so a name that matched no partition has no entry.
        return delegate.getPartitionStatistics(identity, table, partitions);
    }

    @Override
    public void createTable(HiveIdentity identity, Table table)
    {
        delegate.createTable(identity, ThriftMetastoreUtil.toMetastoreApiTable(table));
    }

    @Override
    public long openTransaction(HiveIdentity identity)
    {
        return delegate.openTransaction(identity);
    }

    @Override
    public long allocateWriteId(HiveIdentity identity, String databaseName, String tableName, long transactionId)
    {
        return delegate.allocateWriteId(identity, databaseName, tableName, transactionId);
    }

    @Override
    public void commitTransaction(long transactionId)
    {
        delegate.commitTransaction(transactionId);
    }

    @Override
    public void abortTransaction(long transactionId)
    {
        delegate.abortTransaction(transactionId);
    }

    private org.apache.hadoop.hive.metastore.api.Table getApiTable(HiveIdentity identity, String databaseName, String tableName)
    {
        // Shared by the calls that need the table first. The not-found error names the database
        // and table that were asked for.
        return delegate.getTable(identity, databaseName, tableName).orElseThrow(() -> new TableNotFoundException(new SchemaTableName(databaseName, tableName)));
    }

    private static Map<String, org.apache.hadoop.hive.metastore.api.Partition> byName(org.apache.hadoop.hive.metastore.api.Table table, List<org.apache.hadoop.hive.metastore.api.Partition> partitions)
    {
        // Only the key names are used, in declared order, and that order must match the order of
        // each partition's values.
        List<String> partitionKeys = table.getPartitionKeys().stream().map(FieldSchema::getName).collect(toImmutableList());
        // Two partitions with the same values would give the same name twice, and toImmutableMap
        // throws IllegalArgumentException on the repeated key.
        return partitions.stream().collect(ImmutableMap.toImmutableMap(partition -> FileUtils.makePartName(partitionKeys, partition.getValues()), Function.identity()));
    }
}
