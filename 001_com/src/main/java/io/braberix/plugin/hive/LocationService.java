/*
 * Declares how a write's file locations are worked out: a LocationHandle for an existing table,
 * and from that handle the write info for the whole query or for one partition.
 */
package io.braberix.plugin.hive;

import io.braberix.plugin.hive.metastore.Partition;
import io.braberix.plugin.hive.metastore.SemiTransactionalHiveMetastore;
import io.braberix.plugin.hive.metastore.Table;
import io.braberix.spi.connector.ConnectorSession;

import java.util.Optional;

import org.apache.hadoop.fs.Path;

/**
 * Decides where the files of a write go.
 */
public interface LocationService
{
    /**
     * writeIdInfo is carried into the returned handle, where getWriteIdInfo exposes it.
     */
    LocationHandle forExistingTable(SemiTransactionalHiveMetastore metastore, ConnectorSession session, Table table, Optional<WriteIdInfo> writeIdInfo, HiveWriteUtils.OpertionType opertionType);

    WriteInfo getQueryWriteInfo(LocationHandle locationHandle);

    /**
     * Takes the query's handle and yields where the files of the partition named partitionName are
     * written and where they end up.
     */
    WriteInfo getPartitionWriteInfo(LocationHandle locationHandle, Optional<Partition> partition, String partitionName);

    /**
     * Superclass of LocationHandle, so a handle can be used wherever a WriteInfo is expected.
     */
    class WriteInfo
    {
        /**
         * The final location of the files, as against writePath, where they are written.
         */
        private final Path targetPath;
        private final Path writePath;
        private final LocationHandle.WriteMode writeMode;

        public WriteInfo(Path targetPath, Path writePath, LocationHandle.WriteMode writeMode)
        {
            this.targetPath = targetPath;
            this.writePath = writePath;
            this.writeMode = writeMode;
        }

        public Path getTargetPath()
        {
            return targetPath;
        }

        public Path getWritePath()
        {
            return writePath;
        }

        public LocationHandle.WriteMode getWriteMode()
        {
            return writeMode;
        }
    }
}
