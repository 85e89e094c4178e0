/*
 * Resolves where writes go. An existing table's storage location serves as both its target path
 * and its write path. Each partition's paths are that location joined with the partition name,
 * under the same write mode.
 */
package io.braberix.plugin.hive;

import io.braberix.plugin.hive.metastore.Partition;
import io.braberix.plugin.hive.metastore.SemiTransactionalHiveMetastore;
import io.braberix.plugin.hive.metastore.Table;
import io.braberix.spi.connector.ConnectorSession;

import java.util.Optional;

import org.apache.hadoop.fs.Path;

import static io.braberix.plugin.hive.LocationHandle.WriteMode.DIRECT_TO_TARGET_EXISTING_DIRECTORY;

/**
 * Writes go straight into the table's directory, or into a partition's directory under it.
 */
public class HiveLocationService
        implements LocationService
{
    @Override
    public LocationHandle forExistingTable(SemiTransactionalHiveMetastore metastore, ConnectorSession session, Table table, Optional<WriteIdInfo> writeIdInfo, HiveWriteUtils.OpertionType opertionType)
    {
        Path location = new Path(table.getStorage().getLocation());
        // Target and write paths are the same, so files are written in place with no staging
        // directory. The write-id info passes through unchanged.
        return new LocationHandle(location, location, DIRECT_TO_TARGET_EXISTING_DIRECTORY, writeIdInfo);
    }

    @Override
    public WriteInfo getQueryWriteInfo(LocationHandle locationHandle)
    {
        // The handle itself serves as the query-level write info.
        return locationHandle;
    }

    @Override
    public WriteInfo getPartitionWriteInfo(LocationHandle locationHandle, Optional<Partition> partition, String partitionName)
    {
        // For example, table location /w/t and partition name ds=1 give /w/t/ds=1 as both the
        // target path and the write path.
        return new WriteInfo(new Path(locationHandle.getTargetPath(), partitionName), new Path(locationHandle.getWritePath(), partitionName), locationHandle.getWriteMode());
    }
}
