package io.braberix.plugin.hive;

import org.apache.hadoop.fs.Path;

/**
 * Where a write puts its files: the final location, the location written to, and how the two
 * relate.
 */
public class LocationHandle
{
    public enum WriteMode
    {
        DIRECT_TO_TARGET_EXISTING_DIRECTORY,
    }

    private final Path targetPath;
    private final Path writePath;
    private final WriteMode writeMode;

    public LocationHandle(Path targetPath, Path writePath, WriteMode writeMode)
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

    public WriteMode getWriteMode()
    {
        return writeMode;
    }
}
