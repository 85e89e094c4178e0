/*
 * Wraps one HiveMetastore for a single metadata transaction. Reads and edits pass straight to the
 * delegate; what it keeps itself is the id of a metastore transaction, opened lazily by
 * getTableWriteId, and the list of declared writes. commit() ends that transaction and forgets the
 * writes; rollback() aborts it and deletes, under each declared path, the files whose names start
 * with that write's query id. getTableWriteId, commit and rollback synchronize on this object, so
 * they read and reset transactionId one at a time.
 */
package io.braberix.plugin.hive.metastore;

import io.braberix.plugin.hive.HdfsEnvironment;
import io.braberix.plugin.hive.HiveACIDWriteType;
import io.braberix.plugin.hive.HiveTableHandle;
import io.braberix.plugin.hive.HiveType;
import io.braberix.plugin.hive.LocationHandle;
import io.braberix.plugin.hive.PartitionStatistics;
import io.braberix.plugin.hive.TypeTranslator;
import io.braberix.plugin.hive.authentication.HiveIdentity;
import io.braberix.spi.PrestoException;
import io.braberix.spi.connector.ColumnMetadata;
import io.braberix.spi.connector.ConnectorSession;
import io.braberix.spi.connector.SchemaTableName;
import io.braberix.spi.connector.TableNotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.metastore.utils.FileUtils;

import static com.google.common.collect.ImmutableList.toImmutableList;
import static io.braberix.plugin.hive.HiveErrorCode.HIVE_FILESYSTEM_ERROR;

/**
 * The metastore as one transaction of the metadata sees it. Reads and edits go to the metastore
 * below; the writes the transaction means to make are recorded.
 */
public class SemiTransactionalHiveMetastore
{
    /**
     * Every read and edit here reaches this metastore unchanged; if it is the caching layer, each
     * edit clears that layer's cache.
     */
    private final HiveMetastore delegate;
    /**
     * Used only by rollback, to reach the file system under each declared write path.
     */
    private final HdfsEnvironment hdfsEnvironment;
    /**
     * Filled by declareIntentionToWrite and emptied by commit and rollback, so it holds the writes
     * of the current transaction only; a path declared twice is kept twice and scanned twice.
     */
    private final List<DeclaredIntentionToWrite> declaredIntentionsToWrite = new ArrayList<>();
    /**
     * Empty until getTableWriteId opens a metastore transaction; commit and rollback end it and
     * reset this to empty, so the next write id opens a fresh one.
     */
    private OptionalLong transactionId = OptionalLong.empty();

    public SemiTransactionalHiveMetastore(HiveMetastore delegate, HdfsEnvironment hdfsEnvironment)
    {
        this.delegate = delegate;
        this.hdfsEnvironment = hdfsEnvironment;
    }

    /**
     * The methods from here to renamePartition forward their arguments unchanged to the delegate
     * and return its result, so their rules are the delegate's.
     */
    public List<String> getAllDatabases()
    {
        return delegate.getAllDatabases();
    }

    public Optional<Database> getDatabase(String databaseName)
    {
        return delegate.getDatabase(databaseName);
    }

    public Optional<Table> getTable(HiveIdentity identity, String databaseName, String tableName)
    {
        return delegate.getTable(identity, databaseName, tableName);
    }

    public Optional<Partition> getPartition(HiveIdentity identity, String databaseName, String tableName, List<String> partitionValues)
    {
        return delegate.getPartition(identity, databaseName, tableName, partitionValues);
    }

    public Optional<List<String>> getPartitionNames(HiveIdentity identity, String databaseName, String tableName)
    {
        return delegate.getPartitionNames(identity, databaseName, tableName);
    }

    public Map<String, Optional<Partition>> getPartitionsByNames(HiveIdentity identity, String databaseName, String tableName, List<String> partitionNames)
    {
        return delegate.getPartitionsByNames(identity, databaseName, tableName, partitionNames);
    }

    public PartitionStatistics getTableStatistics(HiveIdentity identity, String databaseName, String tableName)
    {
        return delegate.getTableStatistics(identity, databaseName, tableName);
    }

    public Map<String, PartitionStatistics> getPartitionStatistics(HiveIdentity identity, String databaseName, String tableName, Set<String> partitionNames)
    {
        return delegate.getPartitionStatistics(identity, databaseName, tableName, partitionNames);
    }

    public void createTable(HiveIdentity identity, Table table)
    {
        delegate.createTable(identity, table);
    }

    public void setDatabaseOwner(HiveIdentity identity, String databaseName, String ownerName, String ownerType)
    {
        delegate.setDatabaseOwner(identity, databaseName, ownerName, ownerType);
    }

    public void setDatabaseDbProperties(HiveIdentity identity, String databaseName, Map<String, String> dbProperties)
    {
        delegate.setDatabaseDbProperties(identity, databaseName, dbProperties);
    }

    public void addColumns(HiveIdentity identity, String databaseName, String tableName, List<ColumnMetadata> columns, TypeTranslator typeTranslator, List<String> partitionValues, Boolean cascade)
    {
        delegate.addColumns(identity, databaseName, tableName, columns, typeTranslator, partitionValues, cascade);
    }

    public void replaceColumns(HiveIdentity identity, String databaseName, String tableName, List<ColumnMetadata> columns, TypeTranslator typeTranslator, List<String> partitionValues, Boolean cascade)
    {
        delegate.replaceColumns(identity, databaseName, tableName, columns, typeTranslator, partitionValues, cascade);
    }

    public void alterColumn(HiveIdentity identity, String databaseName, String tableName, List<String> partitionValues, String oldColumnName, String newColumnName, HiveType columnType,
            Optional<String> comment, boolean first, Optional<String> afterColumn, boolean cascade)
    {
        delegate.alterColumn(identity, databaseName, tableName, partitionValues, oldColumnName, newColumnName, columnType, comment, first, afterColumn, cascade);
    }

    public void alterFileFormat(HiveIdentity identity, String databaseName, String tableName, List<String> partitionValues, String fileFormat)
    {
        delegate.alterFileFormat(identity, databaseName, tableName, partitionValues, fileFormat);
    }

    public void alterTableStorageProperties(String databaseName, String tableName, Map<String, Object> properties)
    {
        delegate.alterTableStorageProperties(databaseName, tableName, properties);
    }

    public void setViewProperties(HiveIdentity identity, String databaseName, String viewName, Map<String, String> viewProperties)
    {
        delegate.setViewProperties(identity, databaseName, viewName, viewProperties);
    }

    public void setProperties(String databaseName, String tableName, Map<String, String> properties)
    {
        delegate.setProperties(databaseName, tableName, properties);
    }

    public void setTableLocation(HiveIdentity identity, String databaseName, String tableName, String location)
    {
        delegate.setTableLocation(identity, databaseName, tableName, location);
    }

    public void setPartitionLocation(HiveIdentity identity, String databaseName, String tableName, String location, List<String> partitionValues)
    {
        delegate.setPartitionLocation(identity, databaseName, tableName, location, partitionValues);
    }

    public void exchangePartitions(Map<String, String> partitionSpecs, String sourceDatabaseName, String sourceTableName, String targetDatabaseName, String targetTableName)
    {
        delegate.exchangePartitions(partitionSpecs, sourceDatabaseName, sourceTableName, targetDatabaseName, targetTableName);
    }

    public void renamePartition(HiveIdentity identity, String databaseName, String tableName, List<String> partitionValues, PartitionWithStatistics partition)
    {
        delegate.renamePartition(identity, databaseName, tableName, partitionValues, partition);
    }

    /**
     * Truncates the whole table when partitionNames is null. The metastore empties the locations
     * of what it truncates.
     */
    public void truncate(ConnectorSession session, String databaseName, String tableName, List<String> partitionNames, List<String> locations)
    {
        delegate.truncate(databaseName, tableName, partitionNames);
    }

    /**
     * Drops the partition and, the table being managed, its data.
     */
    public void dropPartition(ConnectorSession session, String databaseName, String tableName, List<String> partitionValues)
    {
        // The identity comes from the session, and the fixed true is the delegate's deleteData
        // flag.
        delegate.dropPartition(new HiveIdentity(session), databaseName, tableName, partitionValues, true);
    }

    /**
     * Registers the partition, named after the table's partition columns, with its statistics and
     * at its storage location, which the metastore creates. Nothing has been written at
     * currentLocation, so there is nothing to move from it.
     */
    public void addPartition(ConnectorSession session, String databaseName, String tableName, Partition partition, Path currentLocation, PartitionStatistics statistics,
            HiveACIDWriteType writeType)
    {
        HiveIdentity identity = new HiveIdentity(session);
        // The table is read first because the partition name needs its partition column names; a
        // missing table throws TableNotFoundException before anything is added.
        Table table = delegate.getTable(identity, databaseName, tableName).orElseThrow(() -> new TableNotFoundException(new SchemaTableName(databaseName, tableName)));
        List<String> partitionColumns = table.getPartitionColumns().stream().map(Column::getName).collect(toImmutableList());
        // makePartName pairs column names with values in order, e.g. columns [region, hr] and
        // values [eu, 5] give region=eu/hr=5.
        String partitionName = FileUtils.makePartName(partitionColumns, partition.getValues());
        // The partition goes in as a one-element batch; through the caching layer this clears all
        // cached reads.
        delegate.addPartitions(identity, databaseName, tableName, List.of(new PartitionWithStatistics(partition, partitionName, statistics)));
    }

    /**
     * A new write id of the table in this transaction's metastore transaction, which is opened on
     * first use.
     */
    public synchronized Optional<Long> getTableWriteId(ConnectorSession session, HiveTableHandle tableHandle, HiveACIDWriteType writeType)
    {
        HiveIdentity identity = new HiveIdentity(session);
        // Only the first call of a transaction opens one; later calls reuse the id, so all write
        // ids of the transaction come from the same metastore transaction.
        if (transactionId.isEmpty()) {
            transactionId = OptionalLong.of(delegate.openTransaction(identity));
        }
        // allocateWriteId is called on every call, even for a table seen before, and the Optional
        // returned is never empty.
        return Optional.of(delegate.allocateWriteId(identity, tableHandle.getSchemaName(), tableHandle.getTableName(), transactionId.getAsLong()));
    }

    public PageSinkMetadata generatePageSinkMetadata(HiveIdentity identity, SchemaTableName schemaTableName)
    {
        // The table is read at this call and the delegate's Optional is passed on as it is, so the
        // page sink sees an empty table when the read found none.
        return new PageSinkMetadata(schemaTableName, delegate.getTable(identity, schemaTableName.getSchemaName(), schemaTableName.getTableName()));
    }

    public void declareIntentionToWrite(ConnectorSession session, LocationHandle.WriteMode writeMode, Path writePath, SchemaTableName schemaTableName)
    {
        // Only records the write; nothing touches the file system until rollback, which uses the
        // path and the session's query id to find files to delete.
        declaredIntentionsToWrite.add(new DeclaredIntentionToWrite(writeMode, session, writePath, schemaTableName));
    }

    /**
     * Commits the metastore transaction that the write ids were taken in.
     */
    public synchronized void commit()
    {
        // Commits only if getTableWriteId opened a transaction; with no write id taken, commit
        // does not reach the metastore at all.
        transactionId.ifPresent(delegate::commitTransaction);
        // Reset so that a later getTableWriteId opens a new transaction instead of reusing the
        // committed id.
        transactionId = OptionalLong.empty();
        // Written files are kept on commit; clearing the declarations here means a later rollback
        // will not delete them.
        declaredIntentionsToWrite.clear();
    }

    /**
     * Aborts the metastore transaction and deletes the files that the declared writes of the
     * query put in their paths (their names start with the query id).
     */
    public synchronized void rollback()
    {
        // Aborted before any file is deleted, so an IOException below leaves the metastore
        // transaction already aborted.
        transactionId.ifPresent(delegate::abortTransaction);
        transactionId = OptionalLong.empty();
        for (DeclaredIntentionToWrite intention : declaredIntentionsToWrite) {
            ConnectorSession session = intention.session();
            SchemaTableName table = intention.schemaTableName();
            try {
                // The file system is resolved per declared write, from its root path and a context
                // built from that write's session, schema and table.
                FileSystem fileSystem = hdfsEnvironment.getFileSystem(new HdfsEnvironment.HdfsContext(session, table.getSchemaName(), table.getTableName()), intention.rootPath());
                // A path that was never created is skipped rather than listed, as Hadoop's
                // listStatus throws FileNotFoundException for a missing path.
                if (fileSystem.exists(intention.rootPath())) {
                    // Only direct children whose names start with the query id match, e.g. with
                    // query id q1, q1_bucket-0 is deleted and other_file is kept, so files of
                    // other queries in the same path stay.
                    for (FileStatus file : fileSystem.listStatus(intention.rootPath(), path -> path.getName().startsWith(session.getQueryId()))) {
                        // The delete is recursive, so a matching directory goes with everything
                        // below it.
                        fileSystem.delete(file.getPath(), true);
                    }
                }
            }
            catch (IOException e) {
                // The first failure ends the loop, so the declarations after it are not processed
                // and the clear below is skipped, leaving the list as it was.
                throw new PrestoException(HIVE_FILESYSTEM_ERROR, "Failed to delete the files of query " + session.getQueryId(), e);
            }
        }
        declaredIntentionsToWrite.clear();
    }

    /**
     * The three refresh calls pass straight down; the caching layer drops cached reads whose
     * arguments start with the given names, and the interface's default methods do nothing.
     */
    public void refreshCatalog()
    {
        delegate.refreshCatalog();
    }

    public void refreshSchema(String databaseName)
    {
        delegate.refreshSchema(databaseName);
    }

    public void refreshTable(String databaseName, String tableName)
    {
        delegate.refreshTable(databaseName, tableName);
    }

    /**
     * A write the transaction means to make: what is written where, for which query and table.
     */
    private record DeclaredIntentionToWrite(LocationHandle.WriteMode writeMode, ConnectorSession session, Path rootPath, SchemaTableName schemaTableName)
    {
    }
}
