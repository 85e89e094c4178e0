/*
 * An immutable snapshot of a table's definition, built once through the constructor and read
 * through plain getters. The column lists and the parameters are copied on entry. The storage, the
 * Thrift StorageDescriptor and the optional view texts are held as given.
 */
package io.braberix.plugin.hive.metastore;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.hadoop.hive.metastore.api.StorageDescriptor;

/**
 * A table as the connector sees it. It also keeps the metastore's own storage descriptor, which
 * the table and view detail reports read as is.
 */
public class Table
{
    private final String databaseName;
    private final String tableName;
    private final String owner;
    private final String tableType;
    private final List<Column> dataColumns;
    private final List<Column> partitionColumns;
    private final Storage storage;
    /**
     * A mutable Thrift object held by reference, so a later change to it by whoever else holds it
     * shows through getStorageDescriptor.
     */
    private final StorageDescriptor storageDescriptor;
    private final Map<String, String> parameters;
    private final Optional<String> viewOriginalText;
    private final Optional<String> viewExpandedText;
    private final int lastAccessTime;

    /**
     * The Optional view texts and the other references are not checked here. Only the lists and
     * the map fail on null, in the copies below.
     */
    public Table(String databaseName, String tableName, String owner, String tableType, List<Column> dataColumns, List<Column> partitionColumns, Storage storage,
            StorageDescriptor storageDescriptor, Map<String, String> parameters, Optional<String> viewOriginalText, Optional<String> viewExpandedText, int lastAccessTime)
    {
        this.databaseName = databaseName;
        this.tableName = tableName;
        this.owner = owner;
        this.tableType = tableType;
        // List.copyOf makes an unmodifiable copy and throws NullPointerException on a null list or
        // a null column. A later change to the caller's list does not reach this table.
        this.dataColumns = List.copyOf(dataColumns);
        this.partitionColumns = List.copyOf(partitionColumns);
        this.storage = storage;
        this.storageDescriptor = storageDescriptor;
        // Map.copyOf also rejects a null key or value, so a parameter map with a null entry cannot
        // build a Table.
        this.parameters = Map.copyOf(parameters);
        this.viewOriginalText = viewOriginalText;
        this.viewExpandedText = viewExpandedText;
        this.lastAccessTime = lastAccessTime;
    }

    public String getDatabaseName()
    {
        return databaseName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getOwner()
    {
        return owner;
    }

    public String getTableType()
    {
        return tableType;
    }

    public List<Column> getDataColumns()
    {
        // Returns the unmodifiable copy, so a caller that tries to add a column gets
        // UnsupportedOperationException.
        return dataColumns;
    }

    public List<Column> getPartitionColumns()
    {
        return partitionColumns;
    }

    public Storage getStorage()
    {
        return storage;
    }

    public StorageDescriptor getStorageDescriptor()
    {
        return storageDescriptor;
    }

    public Map<String, String> getParameters()
    {
        return parameters;
    }

    public Optional<String> getViewOriginalText()
    {
        return viewOriginalText;
    }

    public Optional<String> getViewExpandedText()
    {
        return viewExpandedText;
    }

    public int getLastAccessTime()
    {
        return lastAccessTime;
    }
}
