package io.braberix.plugin.hive.metastore.thrift;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.common.ValidTxnList;
import org.apache.hadoop.hive.metastore.api.AllocateTableWriteIdsRequest;
import org.apache.hadoop.hive.metastore.api.ColumnStatisticsObj;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.OpenTxnRequest;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.PartitionsStatsRequest;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.api.ThriftHiveMetastore;
import org.apache.hadoop.hive.metastore.txn.TxnUtils;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;

/**
 * A metastore client over the metastore's Thrift interface on one transport.
 */
public class ThriftHiveMetastoreClient
        implements ThriftMetastoreClient
{
    private final TTransport transport;
    private final ThriftHiveMetastore.Client client;

    public ThriftHiveMetastoreClient(TTransport transport)
    {
        this.transport = transport;
        this.client = new ThriftHiveMetastore.Client(new TBinaryProtocol(transport));
    }

    @Override
    public void close()
    {
        transport.close();
    }

    @Override
    public void heartbeat()
            throws TException
    {
        client.getStatus();
    }

    @Override
    public List<String> getAllDatabases()
            throws TException
    {
        return client.get_all_databases();
    }

    @Override
    public Database getDatabase(String databaseName)
            throws TException
    {
        return client.get_database(databaseName);
    }

    @Override
    public void alterDatabase(String databaseName, Database database)
            throws TException
    {
        client.alter_database(databaseName, database);
    }

    @Override
    public Table getTable(String databaseName, String tableName)
            throws TException
    {
        return client.get_table(databaseName, tableName);
    }

    @Override
    public void alterTable(String databaseName, String tableName, Table newTable, boolean cascade)
            throws TException
    {
        client.alter_table_with_cascade(databaseName, tableName, newTable, cascade);
    }

    @Override
    public void truncate(String databaseName, String tableName, List<String> partitionNames)
            throws TException
    {
        client.truncate_table(databaseName, tableName, partitionNames);
    }

    @Override
    public List<String> getPartitionNames(String databaseName, String tableName)
            throws TException
    {
        return client.get_partition_names(databaseName, tableName, (short) -1);
    }

    @Override
    public Partition getPartition(String databaseName, String tableName, List<String> partitionValues)
            throws TException
    {
        return client.get_partition(databaseName, tableName, partitionValues);
    }

    @Override
    public List<Partition> getPartitions(String databaseName, String tableName, short maxParts)
            throws TException
    {
        return client.get_partitions(databaseName, tableName, maxParts);
    }

    @Override
    public List<Partition> getPartitionsByNames(String databaseName, String tableName, List<String> partitionNames)
            throws TException
    {
        return client.get_partitions_by_names(databaseName, tableName, partitionNames);
    }

    @Override
    public void addPartitions(List<Partition> partitions)
            throws TException
    {
        client.add_partitions(partitions);
    }

    @Override
    public void alterPartition(String databaseName, String tableName, Partition partition)
            throws TException
    {
        client.alter_partition(databaseName, tableName, partition);
    }

    @Override
    public void alterPartitions(String databaseName, String tableName, List<Partition> partitions)
            throws TException
    {
        client.alter_partitions(databaseName, tableName, partitions);
    }

    @Override
    public void dropPartition(String databaseName, String tableName, List<String> partitionValues, boolean deleteData)
            throws TException
    {
        client.drop_partition(databaseName, tableName, partitionValues, deleteData);
    }

    @Override
    public void renamePartition(String databaseName, String tableName, List<String> partitionValues, Partition newPartition)
            throws TException
    {
        client.rename_partition(databaseName, tableName, partitionValues, newPartition);
    }

    @Override
    public void exchangePartitions(Map<String, String> partitionSpecs, String sourceDatabaseName, String sourceTableName, String targetDatabaseName, String targetTableName)
            throws TException
    {
        client.exchange_partitions(partitionSpecs, sourceDatabaseName, sourceTableName, targetDatabaseName, targetTableName);
    }

    @Override
    public Map<String, List<ColumnStatisticsObj>> getPartitionColumnStatistics(String databaseName, String tableName, List<String> partitionNames, List<String> columnNames)
            throws TException
    {
        return client.get_partitions_statistics_req(new PartitionsStatsRequest(databaseName, tableName, columnNames, partitionNames)).getPartStats();
    }

    @Override
    public long openTransaction(String user)
            throws TException
    {
        try {
            return client.open_txns(new OpenTxnRequest(1, user, InetAddress.getLocalHost().getHostName())).getTxn_ids().get(0);
        }
        catch (UnknownHostException e) {
            throw new TException(e);
        }
    }

    @Override
    public long allocateTableWriteId(String databaseName, String tableName, long transactionId)
            throws TException
    {
        AllocateTableWriteIdsRequest request = new AllocateTableWriteIdsRequest(databaseName, tableName);
        request.addToTxnIds(transactionId);
        return client.allocate_table_write_ids(request).getTxnToWriteIds().get(0).getWriteId();
    }

    @Override
    public ValidTxnList getValidTxnList()
            throws TException
    {
        return TxnUtils.createValidReadTxnList(client.get_open_txns(), 0);
    }
}
