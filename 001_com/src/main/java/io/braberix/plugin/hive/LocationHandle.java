package io.braberix.plugin.hive;

import java.util.Optional;

import org.apache.hadoop.fs.Path;

/**
 * Where a write puts its files: the final location, the location written to, and how the two
 * relate; a query's write goes there as it is. A write to a transactional table also carries the
 * write id that its files are filed under.
 */
public class LocationHandle
        extends LocationService.WriteInfo
{
    public enum WriteMode
    {
        DIRECT_TO_TARGET_EXISTING_DIRECTORY,
    }

    private final Optional<WriteIdInfo> writeIdInfo;

    public LocationHandle(Path targetPath, Path writePath, WriteMode writeMode, Optional<WriteIdInfo> writeIdInfo)
    {
        super(targetPath, writePath, writeMode);
        this.writeIdInfo = writeIdInfo;
    }

    public Optional<WriteIdInfo> getWriteIdInfo()
    {
        return writeIdInfo;
    }
}
