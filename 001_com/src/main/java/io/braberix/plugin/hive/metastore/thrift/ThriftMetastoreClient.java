/*
 * Declares a metastore connection whose default methods each turn one connector call into one call
 * on the raw Thrift client that getThriftClient returns, so an implementation need only supply
 * that client and close. Most methods pass their arguments straight through and return the Thrift
 * result unchanged. The partition-statistics, transaction and write-id methods build the request
 * objects the Thrift API expects and unpack the single value the connector wants from the reply.
 * Metastore failures surface as TException, and the host lookup failure in openTransaction is
 * wrapped into one.
 */
package io.braberix.plugin.hive.metastore.thrift;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.common.ValidTxnList;
import org.apache.hadoop.hive.metastore.api.AbortTxnRequest;
import org.apache.hadoop.hive.metastore.api.AllocateTableWriteIdsRequest;
import org.apache.hadoop.hive.metastore.api.ColumnStatisticsObj;
import org.apache.hadoop.hive.metastore.api.CommitTxnRequest;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.OpenTxnRequest;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.PartitionsStatsRequest;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.api.ThriftHiveMetastore;
import org.apache.hadoop.hive.metastore.txn.TxnUtils;
import org.apache.thrift.TException;

/**
 * One connection to a Hive metastore and the calls the connector makes on it, each made through
 * the metastore's Thrift interface.
 */
public interface ThriftMetastoreClient
        extends Closeable
{
    /**
     * Every default method below sends its call through the client this returns.
     */
    ThriftHiveMetastore.Iface getThriftClient();

    /**
     * Redeclared without throws IOException, so callers, for instance in try-with-resources, close
     * it without handling a checked exception.
     */
    @Override
    void close();

    /**
     * A cheap round trip that fails when the connection is no longer usable.
     */
    default void heartbeat()
            throws TException
    {
        // The returned status is discarded; only whether the call throws matters.
        getThriftClient().getStatus();
    }

    default List<String> getAllDatabases()
            throws TException
    {
        return getThriftClient().get_all_databases();
    }

    default Database getDatabase(String databaseName)
            throws TException
    {
        return getThriftClient().get_database(databaseName);
    }

    default void alterDatabase(String databaseName, Database database)
            throws TException
    {
        getThriftClient().alter_database(databaseName, database);
    }

    default Table getTable(String databaseName, String tableName)
            throws TException
    {
        return getThriftClient().get_table(databaseName, tableName);
    }

    default void createTable(Table table)
            throws TException
    {
        getThriftClient().create_table(table);
    }

    default void alterTable(String databaseName, String tableName, Table newTable, boolean cascade)
            throws TException
    {
        // cascade tells the metastore whether the change also applies to the table's existing
        // partitions, not just the table.
        getThriftClient().alter_table_with_cascade(databaseName, tableName, newTable, cascade);
    }

    default void truncate(String databaseName, String tableName, List<String> partitionNames)
            throws TException
    {
        // partitionNames picks which partitions of the table are emptied.
        getThriftClient().truncate_table(databaseName, tableName, partitionNames);
    }

    default List<String> getPartitionNames(String databaseName, String tableName)
            throws TException
    {
        // A maximum of -1 asks the metastore for every partition name, with no cap.
        return getThriftClient().get_partition_names(databaseName, tableName, (short) -1);
    }

    default Partition getPartition(String databaseName, String tableName, List<String> partitionValues)
            throws TException
    {
        return getThriftClient().get_partition(databaseName, tableName, partitionValues);
    }

    default List<Partition> getPartitions(String databaseName, String tableName, short maxParts)
            throws TException
    {
        // maxParts is passed through as given; -1, as in getPartitionNames, asks for all.
        return getThriftClient().get_partitions(databaseName, tableName, maxParts);
    }

    default List<Partition> getPartitionsByNames(String databaseName, String tableName, List<String> partitionNames)
            throws TException
    {
        return getThriftClient().get_partitions_by_names(databaseName, tableName, partitionNames);
    }

    default void addPartitions(List<Partition> partitions)
            throws TException
    {
        getThriftClient().add_partitions(partitions);
    }

    default void alterPartition(String databaseName, String tableName, Partition partition)
            throws TException
    {
        getThriftClient().alter_partition(databaseName, tableName, partition);
    }

    default void alterPartitions(String databaseName, String tableName, List<Partition> partitions)
            throws TException
    {
        getThriftClient().alter_partitions(databaseName, tableName, partitions);
    }

    default void dropPartition(String databaseName, String tableName, List<String> partitionValues, boolean deleteData)
            throws TException
    {
        // deleteData set to true asks the metastore to remove the partition's files as well as its
        // entry.
        getThriftClient().drop_partition(databaseName, tableName, partitionValues, deleteData);
    }

    default void renamePartition(String databaseName, String tableName, List<String> partitionValues, Partition newPartition)
            throws TException
    {
        getThriftClient().rename_partition(databaseName, tableName, partitionValues, newPartition);
    }

    default void exchangePartitions(Map<String, String> partitionSpecs, String sourceDatabaseName, String sourceTableName, String targetDatabaseName, String targetTableName)
            throws TException
    {
        // partitionSpecs maps partition column to value; the matching partitions move from the
        // source table to the target table.
        getThriftClient().exchange_partitions(partitionSpecs, sourceDatabaseName, sourceTableName, targetDatabaseName, targetTableName);
    }

    default Map<String, List<ColumnStatisticsObj>> getPartitionColumnStatistics(String databaseName, String tableName, List<String> partitionNames, List<String> columnNames)
            throws TException
    {
        // The Thrift constructor takes column names before partition names, the reverse of this
        // method's parameters; the reply maps each partition name to the statistics of the
        // requested columns.
        return getThriftClient().get_partitions_statistics_req(new PartitionsStatsRequest(databaseName, tableName, columnNames, partitionNames)).getPartStats();
    }

    default long openTransaction(String user)
            throws TException
    {
        try {
            // Asks for exactly one transaction, tagged with the user and this machine's host name,
            // so the reply's id list has one entry and index 0 is that id.
            return getThriftClient().open_txns(new OpenTxnRequest(1, user, InetAddress.getLocalHost().getHostName())).getTxn_ids().get(0);
        }
        catch (UnknownHostException e) {
            throw new TException(e);
        }
    }

    default long allocateTableWriteId(String databaseName, String tableName, long transactionId)
            throws TException
    {
        AllocateTableWriteIdsRequest request = new AllocateTableWriteIdsRequest(databaseName, tableName);
        // Only one transaction id goes into the request, so the first entry of the reply is that
        // transaction's write id for this table.
        request.addToTxnIds(transactionId);
        return getThriftClient().allocate_table_write_ids(request).getTxnToWriteIds().get(0).getWriteId();
    }

    default void commitTransaction(long transactionId)
            throws TException
    {
        getThriftClient().commit_txn(new CommitTxnRequest(transactionId));
    }

    default void abortTransaction(long transactionId)
            throws TException
    {
        getThriftClient().abort_txn(new AbortTxnRequest(transactionId));
    }

    default ValidTxnList getValidTxnList()
            throws TException
    {
        // Turns the open-transaction list into a snapshot of which transactions a reader may see;
        // 0 is given as the caller's own transaction id.
        return TxnUtils.createValidReadTxnList(getThriftClient().get_open_txns(), 0);
    }
}
