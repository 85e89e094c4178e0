package io.braberix.plugin.hive.metastore.thrift;

import java.io.Closeable;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.common.ValidTxnList;
import org.apache.hadoop.hive.metastore.api.ColumnStatisticsObj;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.thrift.TException;

/**
 * One connection to a Hive metastore and the calls the connector makes on it.
 */
public interface ThriftMetastoreClient
        extends Closeable
{
    @Override
    void close();

    /**
     * A cheap round trip that fails when the connection is no longer usable.
     */
    void heartbeat()
            throws TException;

    List<String> getAllDatabases()
            throws TException;

    Database getDatabase(String databaseName)
            throws TException;

    void alterDatabase(String databaseName, Database database)
            throws TException;

    Table getTable(String databaseName, String tableName)
            throws TException;

    void alterTable(String databaseName, String tableName, Table newTable, boolean cascade)
            throws TException;

    void truncate(String databaseName, String tableName, List<String> partitionNames)
            throws TException;

    List<String> getPartitionNames(String databaseName, String tableName)
            throws TException;

    Partition getPartition(String databaseName, String tableName, List<String> partitionValues)
            throws TException;

    List<Partition> getPartitions(String databaseName, String tableName, short maxParts)
            throws TException;

    List<Partition> getPartitionsByNames(String databaseName, String tableName, List<String> partitionNames)
            throws TException;

    void addPartitions(List<Partition> partitions)
            throws TException;

    void alterPartition(String databaseName, String tableName, Partition partition)
            throws TException;

    void alterPartitions(String databaseName, String tableName, List<Partition> partitions)
            throws TException;

    void dropPartition(String databaseName, String tableName, List<String> partitionValues, boolean deleteData)
            throws TException;

    void renamePartition(String databaseName, String tableName, List<String> partitionValues, Partition newPartition)
            throws TException;

    void exchangePartitions(Map<String, String> partitionSpecs, String sourceDatabaseName, String sourceTableName, String targetDatabaseName, String targetTableName)
            throws TException;

    Map<String, List<ColumnStatisticsObj>> getPartitionColumnStatistics(String databaseName, String tableName, List<String> partitionNames, List<String> columnNames)
            throws TException;

    long openTransaction(String user)
            throws TException;

    long allocateTableWriteId(String databaseName, String tableName, long transactionId)
            throws TException;

    ValidTxnList getValidTxnList()
            throws TException;
}
