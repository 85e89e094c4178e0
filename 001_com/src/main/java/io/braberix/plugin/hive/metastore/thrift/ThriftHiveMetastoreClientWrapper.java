package io.braberix.plugin.hive.metastore.thrift;

import java.util.List;
import java.util.Map;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.hadoop.hive.common.ValidTxnList;
import org.apache.hadoop.hive.metastore.api.ColumnStatisticsObj;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.thrift.TException;

/**
 * A pooled metastore client: closing it gives it back to its pool, and only
 * closeOriginalClient really closes the connection.
 */
public class ThriftHiveMetastoreClientWrapper
        implements ThriftMetastoreClient
{
    private final ThriftMetastoreClient client;
    private final GenericObjectPool<ThriftMetastoreClient> pool;

    public ThriftHiveMetastoreClientWrapper(ThriftMetastoreClient client, GenericObjectPool<ThriftMetastoreClient> pool)
    {
        this.client = client;
        this.pool = pool;
    }

    @Override
    public void close()
    {
        pool.returnObject(this);
    }

    public void closeOriginalClient()
    {
        client.close();
    }

    @Override
    public void heartbeat()
            throws TException
    {
        client.heartbeat();
    }

    @Override
    public List<String> getAllDatabases()
            throws TException
    {
        return client.getAllDatabases();
    }

    @Override
    public Database getDatabase(String databaseName)
            throws TException
    {
        return client.getDatabase(databaseName);
    }

    @Override
    public void alterDatabase(String databaseName, Database database)
            throws TException
    {
        client.alterDatabase(databaseName, database);
    }

    @Override
    public Table getTable(String databaseName, String tableName)
            throws TException
    {
        return client.getTable(databaseName, tableName);
    }

    @Override
    public void alterTable(String databaseName, String tableName, Table newTable, boolean cascade)
            throws TException
    {
        client.alterTable(databaseName, tableName, newTable, cascade);
    }

    @Override
    public void truncate(String databaseName, String tableName, List<String> partitionNames)
            throws TException
    {
        client.truncate(databaseName, tableName, partitionNames);
    }

    @Override
    public List<String> getPartitionNames(String databaseName, String tableName)
            throws TException
    {
        return client.getPartitionNames(databaseName, tableName);
    }

    @Override
    public Partition getPartition(String databaseName, String tableName, List<String> partitionValues)
            throws TException
    {
        return client.getPartition(databaseName, tableName, partitionValues);
    }

    @Override
    public List<Partition> getPartitions(String databaseName, String tableName, short maxParts)
            throws TException
    {
        return client.getPartitions(databaseName, tableName, maxParts);
    }

    @Override
    public List<Partition> getPartitionsByNames(String databaseName, String tableName, List<String> partitionNames)
            throws TException
    {
        return client.getPartitionsByNames(databaseName, tableName, partitionNames);
    }

    @Override
    public void addPartitions(List<Partition> partitions)
            throws TException
    {
        client.addPartitions(partitions);
    }

    @Override
    public void alterPartition(String databaseName, String tableName, Partition partition)
            throws TException
    {
        client.alterPartition(databaseName, tableName, partition);
    }

    @Override
    public void alterPartitions(String databaseName, String tableName, List<Partition> partitions)
            throws TException
    {
        client.alterPartitions(databaseName, tableName, partitions);
    }

    @Override
    public void dropPartition(String databaseName, String tableName, List<String> partitionValues, boolean deleteData)
            throws TException
    {
        client.dropPartition(databaseName, tableName, partitionValues, deleteData);
    }

    @Override
    public void renamePartition(String databaseName, String tableName, List<String> partitionValues, Partition newPartition)
            throws TException
    {
        client.renamePartition(databaseName, tableName, partitionValues, newPartition);
    }

    @Override
    public void exchangePartitions(Map<String, String> partitionSpecs, String sourceDatabaseName, String sourceTableName, String targetDatabaseName, String targetTableName)
            throws TException
    {
        client.exchangePartitions(partitionSpecs, sourceDatabaseName, sourceTableName, targetDatabaseName, targetTableName);
    }

    @Override
    public Map<String, List<ColumnStatisticsObj>> getPartitionColumnStatistics(String databaseName, String tableName, List<String> partitionNames, List<String> columnNames)
            throws TException
    {
        return client.getPartitionColumnStatistics(databaseName, tableName, partitionNames, columnNames);
    }

    @Override
    public long openTransaction(String user)
            throws TException
    {
        return client.openTransaction(user);
    }

    @Override
    public long allocateTableWriteId(String databaseName, String tableName, long transactionId)
            throws TException
    {
        return client.allocateTableWriteId(databaseName, tableName, transactionId);
    }

    @Override
    public ValidTxnList getValidTxnList()
            throws TException
    {
        return client.getValidTxnList();
    }
}
