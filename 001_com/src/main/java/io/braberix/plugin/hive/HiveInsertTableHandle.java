/*
 * An immutable description of an insert target, passed from planning to the writers. Only the
 * location handle is read back here.
 */
package io.braberix.plugin.hive;

import io.braberix.plugin.hive.metastore.PageSinkMetadata;
import io.braberix.spi.connector.ConnectorInsertTableHandle;

import java.util.List;
import java.util.Optional;

/**
 * What an insert writes: the table, its columns and metastore state, where the files go, the
 * bucketing, the file formats, and whether the data is replaced.
 */
public class HiveInsertTableHandle
        implements ConnectorInsertTableHandle
{
    private final String schemaName;
    private final String tableName;
    private final List<HiveColumnHandle> inputColumns;
    private final PageSinkMetadata pageSinkMetadata;
    private final LocationHandle locationHandle;
    /**
     * Empty when the target table is not bucketed.
     */
    private final Optional<HiveBucketProperty> bucketProperty;
    private final HiveStorageFormat tableStorageFormat;
    /**
     * Kept apart from the table format, so a partition's own format can be recorded alongside the
     * table's.
     */
    private final HiveStorageFormat partitionStorageFormat;
    /**
     * True when the insert replaces existing data rather than appending to it.
     */
    private final boolean overwrite;

    public HiveInsertTableHandle(String schemaName, String tableName, List<HiveColumnHandle> inputColumns, PageSinkMetadata pageSinkMetadata, LocationHandle locationHandle,
            Optional<HiveBucketProperty> bucketProperty, HiveStorageFormat tableStorageFormat, HiveStorageFormat partitionStorageFormat, boolean overwrite)
    {
        this.schemaName = schemaName;
        this.tableName = tableName;
        // Copied into an immutable list, and a null list or null element throws
        // NullPointerException.
        this.inputColumns = List.copyOf(inputColumns);
        this.pageSinkMetadata = pageSinkMetadata;
        this.locationHandle = locationHandle;
        // Stored as given, with no copy made of the bucket property.
        this.bucketProperty = bucketProperty;
        this.tableStorageFormat = tableStorageFormat;
        this.partitionStorageFormat = partitionStorageFormat;
        this.overwrite = overwrite;
    }

    public LocationHandle getLocationHandle()
    {
        return locationHandle;
    }
}
