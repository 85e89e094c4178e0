package io.braberix.plugin.hive;

import org.apache.hadoop.fs.Path;

/**
 * Where a write puts its files: the final location, the location written to, and how the two
 * relate; a query's write goes there as it is.
 */
public class LocationHandle
        extends LocationService.WriteInfo
{
    public enum WriteMode
    {
        DIRECT_TO_TARGET_EXISTING_DIRECTORY,
    }

    public LocationHandle(Path targetPath, Path writePath, WriteMode writeMode)
    {
        super(targetPath, writePath, writeMode);
    }
}
