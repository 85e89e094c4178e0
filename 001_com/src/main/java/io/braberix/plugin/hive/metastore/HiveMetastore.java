/*
 * Declares the metastore calls the connector makes, so the caching proxy and a layer that talks to
 * the metastore can stand behind one type. Reads return Optional or maps; edits return nothing.
 * Many calls carry a HiveIdentity for the caller, some do not. The transaction calls go in order
 * as SemiTransactionalHiveMetastore uses them: openTransaction yields an id, allocateWriteId takes
 * it, and commitTransaction or abortTransaction ends it.
 */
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

import org.apache.hadoop.hive.common.ValidTxnList;

/**
 * The Hive metastore as the connector uses it: reads in the connector's model, and the schema,
 * table, view, column and partition edits.
 */
public interface HiveMetastore
{
    List<String> getAllDatabases();

    Optional<Database> getDatabase(String databaseName);

    /**
     * The caching layer leaves the identity out of its key, so callers asking for the same table
     * share one result; an empty result is cached too, so a table created outside the connector
     * stays absent until a refresh covers it.
     */
    Optional<Table> getTable(HiveIdentity identity, String databaseName, String tableName);

    Optional<Partition> getPartition(HiveIdentity identity, String databaseName, String tableName, List<String> partitionValues);

    Optional<List<String>> getPartitionNames(HiveIdentity identity, String databaseName, String tableName);

    Map<String, Optional<Partition>> getPartitionsByNames(HiveIdentity identity, String databaseName, String tableName, List<String> partitionNames);

    PartitionStatistics getTableStatistics(HiveIdentity identity, String databaseName, String tableName);

    /**
     * Sets compare by content, so through the caching layer the same names in any order hit one
     * cached entry, while the List in getPartitionsByNames must match in order.
     */
    Map<String, PartitionStatistics> getPartitionStatistics(HiveIdentity identity, String databaseName, String tableName, Set<String> partitionNames);

    /**
     * Any call outside the read and refresh lists, such as this one, makes the caching layer clear
     * everything once the call returns; if the call throws, the cache is kept.
     */
    void createTable(HiveIdentity identity, Table table);

    void setDatabaseOwner(HiveIdentity identity, String databaseName, String ownerName, String ownerType);

    void setDatabaseDbProperties(HiveIdentity identity, String databaseName, Map<String, String> dbProperties);

    void addColumns(HiveIdentity identity, String databaseName, String tableName, List<ColumnMetadata> columns, TypeTranslator typeTranslator, List<String> partitionValues, Boolean cascade);

    void replaceColumns(HiveIdentity identity, String databaseName, String tableName, List<ColumnMetadata> columns, TypeTranslator typeTranslator, List<String> partitionValues, Boolean cascade);

    void alterColumn(HiveIdentity identity, String databaseName, String tableName, List<String> partitionValues, String oldColumnName, String newColumnName, HiveType columnType,
            Optional<String> comment, boolean first, Optional<String> afterColumn, boolean cascade);

    void truncate(String databaseName, String tableName, List<String> partitionNames);

    void alterTableStorageProperties(String databaseName, String tableName, Map<String, Object> properties);

    void setViewProperties(HiveIdentity identity, String databaseName, String viewName, Map<String, String> viewProperties);

    void setPartitionLocation(HiveIdentity identity, String databaseName, String tableName, String location, List<String> partitionValues);

    void setTableLocation(HiveIdentity identity, String databaseName, String tableName, String location);

    void addPartitions(HiveIdentity identity, String databaseName, String tableName, List<PartitionWithStatistics> partitions);

    void dropPartition(HiveIdentity identity, String databaseName, String tableName, List<String> partitionValues, boolean deleteData);

    void renamePartition(HiveIdentity identity, String databaseName, String tableName, List<String> partitionValues, PartitionWithStatistics partition);

    void exchangePartitions(Map<String, String> partitionSpecs, String sourceDatabaseName, String sourceTableName, String targetDatabaseName, String targetTableName);

    void setProperties(String databaseName, String tableName, Map<String, String> properties);

    void alterFileFormat(HiveIdentity identity, String databaseName, String tableName, List<String> partitionValues, String fileFormat);

    void alterPartition(HiveIdentity identity, String databaseName, String tableName, List<String> partitionValues, StorageFormat storageFormat);

    long openTransaction(HiveIdentity identity);

    long allocateWriteId(HiveIdentity identity, String databaseName, String tableName, long transactionId);

    void commitTransaction(long transactionId);

    void abortTransaction(long transactionId);

    /**
     * This read is not among the cached ones, so through the caching layer each call reaches the
     * metastore and also clears the cache.
     */
    ValidTxnList getValidTxnList();

    /**
     * The refresh calls drop what a metastore layer keeps of the metastore. A layer that keeps
     * nothing has nothing to drop; the caching layer drops what it keeps.
     */
    default void refreshCatalog()
    {
    }

    /**
     * In the caching layer the name is matched against the first argument of each key:
     * refreshSchema("s") drops getDatabase("s") and every getTable for "s", while getAllDatabases,
     * whose key has no arguments, stays.
     */
    default void refreshSchema(String databaseName)
    {
    }

    /**
     * refreshTable("s", "t") drops keys starting with "s", "t", such as getPartition for that
     * table, and keeps getDatabase("s"), whose single argument is shorter.
     */
    default void refreshTable(String databaseName, String tableName)
    {
    }
}
