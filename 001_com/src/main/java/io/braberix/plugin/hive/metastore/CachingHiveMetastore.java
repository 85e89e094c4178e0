package io.braberix.plugin.hive.metastore;

import io.braberix.plugin.hive.HiveType;
import io.braberix.plugin.hive.PartitionStatistics;
import io.braberix.plugin.hive.TypeTranslator;
import io.braberix.plugin.hive.authentication.HiveIdentity;
import io.braberix.spi.connector.ColumnMetadata;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.hadoop.hive.common.ValidTxnList;

/**
 * Keeps what is read of the metastore, by schema, table and operation, until a write through this
 * layer or a refresh drops it; a change made outside the connector shows after a refresh.
 */
public class CachingHiveMetastore
        implements HiveMetastore
{
    private final HiveMetastore delegate;
    private final Map<Key, Object> cache = new ConcurrentHashMap<>();

    public CachingHiveMetastore(HiveMetastore delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public List<String> getAllDatabases()
    {
        return get(null, null, "databases", List.of(), delegate::getAllDatabases);
    }

    @Override
    public Optional<Database> getDatabase(String databaseName)
    {
        return get(databaseName, null, "database", List.of(), () -> delegate.getDatabase(databaseName));
    }

    @Override
    public Optional<Table> getTable(HiveIdentity identity, String databaseName, String tableName)
    {
        return get(databaseName, tableName, "table", List.of(), () -> delegate.getTable(identity, databaseName, tableName));
    }

    @Override
    public Optional<Partition> getPartition(HiveIdentity identity, String databaseName, String tableName, List<String> partitionValues)
    {
        return get(databaseName, tableName, "partition", partitionValues, () -> delegate.getPartition(identity, databaseName, tableName, partitionValues));
    }

    @Override
    public Optional<List<String>> getPartitionNames(HiveIdentity identity, String databaseName, String tableName)
    {
        return get(databaseName, tableName, "partitionNames", List.of(), () -> delegate.getPartitionNames(identity, databaseName, tableName));
    }

    @Override
    public Map<String, Optional<Partition>> getPartitionsByNames(HiveIdentity identity, String databaseName, String tableName, List<String> partitionNames)
    {
        return get(databaseName, tableName, "partitionsByNames", partitionNames, () -> delegate.getPartitionsByNames(identity, databaseName, tableName, partitionNames));
    }

    @Override
    public PartitionStatistics getTableStatistics(HiveIdentity identity, String databaseName, String tableName)
    {
        return get(databaseName, tableName, "tableStatistics", List.of(), () -> delegate.getTableStatistics(identity, databaseName, tableName));
    }

    @Override
    public Map<String, PartitionStatistics> getPartitionStatistics(HiveIdentity identity, String databaseName, String tableName, Set<String> partitionNames)
    {
        return get(databaseName, tableName, "partitionStatistics", List.copyOf(partitionNames), () -> delegate.getPartitionStatistics(identity, databaseName, tableName, partitionNames));
    }

    @Override
    public void createTable(HiveIdentity identity, Table table)
    {
        delegate.createTable(identity, table);
        cache.clear();
    }

    @Override
    public void setDatabaseOwner(HiveIdentity identity, String databaseName, String ownerName, String ownerType)
    {
        delegate.setDatabaseOwner(identity, databaseName, ownerName, ownerType);
        cache.clear();
    }

    @Override
    public void setDatabaseDbProperties(HiveIdentity identity, String databaseName, Map<String, String> dbProperties)
    {
        delegate.setDatabaseDbProperties(identity, databaseName, dbProperties);
        cache.clear();
    }

    @Override
    public void addColumns(HiveIdentity identity, String databaseName, String tableName, List<ColumnMetadata> columns, TypeTranslator typeTranslator, List<String> partitionValues, Boolean cascade)
    {
        delegate.addColumns(identity, databaseName, tableName, columns, typeTranslator, partitionValues, cascade);
        cache.clear();
    }

    @Override
    public void replaceColumns(HiveIdentity identity, String databaseName, String tableName, List<ColumnMetadata> columns, TypeTranslator typeTranslator, List<String> partitionValues, Boolean cascade)
    {
        delegate.replaceColumns(identity, databaseName, tableName, columns, typeTranslator, partitionValues, cascade);
        cache.clear();
    }

    @Override
    public void alterColumn(HiveIdentity identity, String databaseName, String tableName, List<String> partitionValues, String oldColumnName, String newColumnName, HiveType columnType,
            Optional<String> comment, boolean first, Optional<String> afterColumn, boolean cascade)
    {
        delegate.alterColumn(identity, databaseName, tableName, partitionValues, oldColumnName, newColumnName, columnType, comment, first, afterColumn, cascade);
        cache.clear();
    }

    @Override
    public void truncate(String databaseName, String tableName, List<String> partitionNames)
    {
        delegate.truncate(databaseName, tableName, partitionNames);
        cache.clear();
    }

    @Override
    public void alterTableStorageProperties(String databaseName, String tableName, Map<String, Object> properties)
    {
        delegate.alterTableStorageProperties(databaseName, tableName, properties);
        cache.clear();
    }

    @Override
    public void setViewProperties(HiveIdentity identity, String databaseName, String viewName, Map<String, String> viewProperties)
    {
        delegate.setViewProperties(identity, databaseName, viewName, viewProperties);
        cache.clear();
    }

    @Override
    public void setPartitionLocation(HiveIdentity identity, String databaseName, String tableName, String location, List<String> partitionValues)
    {
        delegate.setPartitionLocation(identity, databaseName, tableName, location, partitionValues);
        cache.clear();
    }

    @Override
    public void setTableLocation(HiveIdentity identity, String databaseName, String tableName, String location)
    {
        delegate.setTableLocation(identity, databaseName, tableName, location);
        cache.clear();
    }

    @Override
    public void addPartitions(HiveIdentity identity, String databaseName, String tableName, List<PartitionWithStatistics> partitions)
    {
        delegate.addPartitions(identity, databaseName, tableName, partitions);
        cache.clear();
    }

    @Override
    public void dropPartition(HiveIdentity identity, String databaseName, String tableName, List<String> partitionValues, boolean deleteData)
    {
        delegate.dropPartition(identity, databaseName, tableName, partitionValues, deleteData);
        cache.clear();
    }

    @Override
    public void renamePartition(HiveIdentity identity, String databaseName, String tableName, List<String> partitionValues, PartitionWithStatistics partition)
    {
        delegate.renamePartition(identity, databaseName, tableName, partitionValues, partition);
        cache.clear();
    }

    @Override
    public void exchangePartitions(Map<String, String> partitionSpecs, String sourceDatabaseName, String sourceTableName, String targetDatabaseName, String targetTableName)
    {
        delegate.exchangePartitions(partitionSpecs, sourceDatabaseName, sourceTableName, targetDatabaseName, targetTableName);
        cache.clear();
    }

    @Override
    public void setProperties(String databaseName, String tableName, Map<String, String> properties)
    {
        delegate.setProperties(databaseName, tableName, properties);
        cache.clear();
    }

    @Override
    public void alterFileFormat(HiveIdentity identity, String databaseName, String tableName, List<String> partitionValues, String fileFormat)
    {
        delegate.alterFileFormat(identity, databaseName, tableName, partitionValues, fileFormat);
        cache.clear();
    }

    @Override
    public void alterPartition(HiveIdentity identity, String databaseName, String tableName, List<String> partitionValues, StorageFormat storageFormat)
    {
        delegate.alterPartition(identity, databaseName, tableName, partitionValues, storageFormat);
        cache.clear();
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

    @Override
    public ValidTxnList getValidTxnList()
    {
        return delegate.getValidTxnList();
    }

    @Override
    public void refreshCatalog()
    {
        cache.clear();
    }

    @Override
    public void refreshSchema(String databaseName)
    {
        cache.keySet().removeIf(key -> databaseName.equals(key.databaseName()));
    }

    @Override
    public void refreshTable(String databaseName, String tableName)
    {
        cache.keySet().removeIf(key -> databaseName.equals(key.databaseName()) && tableName.equals(key.tableName()));
    }

    @SuppressWarnings("unchecked")
    private <T> T get(String databaseName, String tableName, String operation, List<String> arguments, Supplier<T> loader)
    {
        return (T) cache.computeIfAbsent(new Key(databaseName, tableName, operation, arguments), key -> loader.get());
    }

    private record Key(String databaseName, String tableName, String operation, List<String> arguments)
    {
    }
}
