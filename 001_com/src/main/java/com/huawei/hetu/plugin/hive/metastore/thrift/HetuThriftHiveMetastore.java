/*
 * Extends the Thrift Hive metastore with truncate, partition rename and exchange, cascading table
 * alter and transaction-list lookup. Each of the five retried operations uses the same shape. A
 * retry loop stops early on the listed exception types, a stats counter wraps the call, and each
 * attempt opens a fresh metastore client that try-with-resources closes. Failures are then mapped
 * in order. NoSuchObjectException becomes a not-found error, any other TException becomes
 * HIVE_METASTORE_ERROR, and anything else goes through the inherited propagate helper. Callers see
 * only unchecked exceptions.
 */
package com.huawei.hetu.plugin.hive.metastore.thrift;

import com.google.common.collect.ImmutableList;

import io.braberix.plugin.hive.HiveErrorCode;
import io.braberix.plugin.hive.PartitionNotFoundException;
import io.braberix.plugin.hive.authentication.HiveIdentity;
import io.braberix.plugin.hive.metastore.PartitionWithStatistics;
import io.braberix.plugin.hive.metastore.thrift.MetastoreLocator;
import io.braberix.plugin.hive.metastore.thrift.ThriftHiveMetastore;
import io.braberix.plugin.hive.metastore.thrift.ThriftHiveMetastoreConfig;
import io.braberix.plugin.hive.metastore.thrift.ThriftMetastoreClient;
import io.braberix.plugin.hive.metastore.thrift.ThriftMetastoreUtil;
import io.braberix.spi.PrestoException;
import io.braberix.spi.connector.SchemaTableName;
import io.braberix.spi.connector.TableNotFoundException;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;

import org.apache.hadoop.hive.common.ValidTxnList;
import org.apache.hadoop.hive.metastore.api.InvalidOperationException;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.thrift.TException;

@ThreadSafe
public class HetuThriftHiveMetastore
        extends ThriftHiveMetastore
{
    @Inject
    public HetuThriftHiveMetastore(MetastoreLocator metastoreLocator, ThriftHiveMetastoreConfig thriftConfig)
    {
        super(metastoreLocator, thriftConfig);
    }

    @Override
    public void alterPartition(HiveIdentity identity, String databaseName, String tableName, Partition partition)
    {
        // Routes to the inherited alterPartitionWithoutStatistics helper instead of the parent's
        // implementation of this method.
        alterPartitionWithoutStatistics(identity, databaseName, tableName, partition);
    }

    @Override
    public void truncate(String databaseName, String tableName, List<String> partitionNames)
    {
        try {
            // Stopping on NoSuchObjectException makes a missing table fail at once rather than
            // burning retries, and the catch below turns it into TableNotFoundException.
            retry()
                    .stopOn(NoSuchObjectException.class)
                    .stopOnIllegalExceptions()
                    .run("truncate", stats.getTruncate().wrap(() -> {
                        // A new client per attempt means a failed connection is never reused by
                        // the next retry; the client is closed even when truncate throws.
                        try (ThriftMetastoreClient client = clientProvider.createMetastoreClient()) {
                            client.truncate(databaseName, tableName, partitionNames);
                            // The wrapped callable must return a value, so null stands for
                            // success.
                            return null;
                        }
                    }));
        }
        catch (NoSuchObjectException e) {
            // A missing table and a missing partition both surface here as the same
            // table-not-found error.
            throw new TableNotFoundException(new SchemaTableName(databaseName, tableName));
        }
        catch (TException e) {
            throw new PrestoException(HiveErrorCode.HIVE_METASTORE_ERROR, e);
        }
        catch (Exception e) {
            throw propagate(e);
        }
    }

    @Override
    public void renamePartition(HiveIdentity hiveIdentity, String databaseName, String tableName, List<String> partitionValues, PartitionWithStatistics partitionWithStatistics)
    {
        // Conversion happens once, outside the retry loop, so a conversion error is thrown
        // directly and not retried.
        Partition partition = ThriftMetastoreUtil.toMetastoreApiPartition(partitionWithStatistics);
        try {
            // MetaException also stops the retry; since it is a TException it ends up as
            // HIVE_METASTORE_ERROR.
            retry()
                    .stopOn(NoSuchObjectException.class, MetaException.class)
                    .stopOnIllegalExceptions()
                    .run("renamePartition", stats.getRenamePartition().wrap(() -> {
                        try (ThriftMetastoreClient client = clientProvider.createMetastoreClient()) {
                            client.renamePartition(databaseName, tableName, partitionValues, partition);
                            return null;
                        }
                    }));
        }
        catch (NoSuchObjectException e) {
            // The error names the partition by its old values, the ones being renamed from.
            throw new PartitionNotFoundException(new SchemaTableName(databaseName, tableName), partitionValues);
        }
        catch (TException e) {
            throw new PrestoException(HiveErrorCode.HIVE_METASTORE_ERROR, e);
        }
        catch (Exception e) {
            throw propagate(e);
        }
    }

    @Override
    public void alterTable(String databaseName, String tableName, Table table, boolean cascade)
    {
        try {
            // InvalidOperationException and MetaException stop the retry and are reported as
            // HIVE_METASTORE_ERROR. NoSuchObjectException is not listed, so it is retried like
            // other failures before reaching its catch.
            retry()
                    .stopOn(InvalidOperationException.class, MetaException.class)
                    .stopOnIllegalExceptions()
                    .run("alterTable", stats.getAlterTable().wrap(() -> {
                        try (ThriftMetastoreClient client = clientProvider.createMetastoreClient()) {
                            // The existence check runs inside the lambda, so it repeats on every
                            // attempt. If the table is absent, the TableNotFoundException leaves
                            // through run and reaches the generic catch.
                            Optional<Table> source = getTable(databaseName, tableName);
                            if (!source.isPresent()) {
                                throw new TableNotFoundException(new SchemaTableName(databaseName, tableName));
                            }
                            // The cascade flag is passed straight through to the client.
                            client.alterTable(databaseName, tableName, table, cascade);
                            return null;
                        }
                    }));
        }
        catch (NoSuchObjectException e) {
            throw new TableNotFoundException(new SchemaTableName(databaseName, tableName));
        }
        catch (TException e) {
            throw new PrestoException(HiveErrorCode.HIVE_METASTORE_ERROR, e);
        }
        catch (Exception e) {
            throw propagate(e);
        }
    }

    @Override
    public void exchangePartitions(Map<String, String> partitionSpecs, String sourceDbName, String sourceTableName, String targetDbName, String targetTableName)
    {
        try {
            retry()
                    .stopOn(NoSuchObjectException.class, MetaException.class)
                    .stopOnIllegalExceptions()
                    .run("exchangePartitions", stats.getExchangePartition().wrap(() -> {
                        try (ThriftMetastoreClient client = clientProvider.createMetastoreClient()) {
                            client.exchangePartitions(partitionSpecs, sourceDbName, sourceTableName, targetDbName, targetTableName);
                            return null;
                        }
                    }));
        }
        catch (NoSuchObjectException e) {
            // The partition spec is a map, not an ordered value list, so the error names only the
            // source table with an empty partition list.
            throw new PartitionNotFoundException(new SchemaTableName(sourceDbName, sourceTableName), ImmutableList.of());
        }
        catch (TException e) {
            throw new PrestoException(HiveErrorCode.HIVE_METASTORE_ERROR, e);
        }
        catch (Exception e) {
            throw propagate(e);
        }
    }

    @Override
    public ValidTxnList getValidTxnList()
    {
        try {
            // No stopOn types are given, so every failure is retried until the retry policy gives
            // up.
            return retry()
                    .stopOnIllegalExceptions()
                    .run("getValidTxnList", stats.getValidTxnList().wrap(() -> {
                        try (ThriftMetastoreClient metastoreClient = clientProvider.createMetastoreClient()) {
                            return metastoreClient.getValidTxnList();
                        }
                    }));
        }
        catch (TException e) {
            // Any remaining TException is reported with a message pointing to the metastore
            // version needed for transactional tables.
            throw new PrestoException(HiveErrorCode.HIVE_METASTORE_ERROR, "Failed to open transaction. Transactional tables support require Hive metastore version at least 3.0", e);
        }
        catch (Exception e) {
            throw propagate(e);
        }
    }
}
