/*
 * Declares the metastore operations on raw Thrift objects; BridgingHiveMetastore converts their
 * results and ThriftHiveMetastore performs them over a client. Reads of a single object return
 * Optional, so a missing object is not an error. Several operations come in forms with and without
 * a HiveIdentity or a cascade flag.
 */
package io.braberix.plugin.hive.metastore.thrift;

import io.braberix.plugin.hive.PartitionStatistics;
import io.braberix.plugin.hive.authentication.HiveIdentity;
import io.braberix.plugin.hive.metastore.PartitionWithStatistics;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.hadoop.hive.common.ValidTxnList;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;

/**
 * The metastore calls of the connector, on the metastore's own Thrift objects.
 */
public interface ThriftMetastore
{
    List<String> getAllDatabases();

    Optional<Database> getDatabase(String databaseName);

    void alterDatabase(HiveIdentity identity, String databaseName, Database database);

    /**
     * ThriftHiveMetastore makes the same request for this form as for the two-argument form.
     */
    Optional<Table> getTable(HiveIdentity identity, String databaseName, String tableName);

    Optional<Table> getTable(String databaseName, String tableName);

    void createTable(HiveIdentity identity, Table table);

    void alterTable(HiveIdentity identity, String databaseName, String tableName, Table table);

    /**
     * In ThriftHiveMetastore, the alterTable forms without this flag pass false.
     */
    void alterTable(HiveIdentity identity, String databaseName, String tableName, Table table, boolean cascade);

    void alterTable(String databaseName, String tableName, Table table);

    void alterTable(String databaseName, String tableName, Table table, boolean cascade);

    void truncate(String databaseName, String tableName, List<String> partitionNames);

    /**
     * Empty when the metastore reports the table missing, as ThriftHiveMetastore implements it.
     */
    Optional<List<String>> getPartitionNames(HiveIdentity identity, String databaseName, String tableName);

    Optional<Partition> getPartition(HiveIdentity identity, String databaseName, String tableName, List<String> partitionValues);

    Optional<List<Partition>> getPartitions(String databaseName, String tableName, short maxParts);

    /**
     * Returns only the partitions that were found, so the list can be shorter than the names
     * given. BridgingHiveMetastore matches them back by rebuilt name.
     */
    List<Partition> getPartitionsByNames(HiveIdentity identity, String databaseName, String tableName, List<String> partitionNames);

    /**
     * ThriftHiveMetastore converts each partition, with its statistics, to a Thrift partition
     * before sending the whole list in one request.
     */
    void addPartitions(HiveIdentity identity, String databaseName, String tableName, List<PartitionWithStatistics> partitions);

    void alterPartition(HiveIdentity identity, String databaseName, String tableName, Partition partition);

    void alterPartitions(String databaseName, String tableName, List<Partition> partitions);

    void dropPartition(HiveIdentity identity, String databaseName, String tableName, List<String> partitionValues, boolean deleteData);

    void renamePartition(HiveIdentity identity, String databaseName, String tableName, List<String> partitionValues, PartitionWithStatistics partition);

    void exchangePartitions(Map<String, String> partitionSpecs, String sourceDatabaseName, String sourceTableName, String targetDatabaseName, String targetTableName);

    /**
     * ThriftHiveMetastore answers this from the table's parameters alone, without a request.
     */
    PartitionStatistics getTableStatistics(HiveIdentity identity, Table table);

    /**
     * The statistics of the given partitions of the table, by partition name.
     */
    Map<String, PartitionStatistics> getPartitionStatistics(HiveIdentity identity, Table table, List<Partition> partitions);

    /**
     * Returns the id that allocateWriteId, commitTransaction and abortTransaction take.
     */
    long openTransaction(HiveIdentity identity);

    long allocateWriteId(HiveIdentity identity, String databaseName, String tableName, long transactionId);

    void commitTransaction(long transactionId);

    void abortTransaction(long transactionId);

    ValidTxnList getValidTxnList();
}
