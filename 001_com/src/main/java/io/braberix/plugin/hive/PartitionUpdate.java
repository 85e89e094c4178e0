package io.braberix.plugin.hive;

import java.util.List;

import org.apache.hadoop.fs.Path;

/**
 * What a write does to one partition: its name, how it changes, where its files are written and
 * where they end up, and the files and sizes written. The metadata reads the name and the target.
 */
public class PartitionUpdate
{
    public enum UpdateMode
    {
        NEW,
        OVERWRITE,
    }

    private final String name;
    private final Path targetPath;

    public PartitionUpdate(String name, UpdateMode updateMode, Path writePath, Path targetPath, List<String> fileNames, long rowCount, long inMemoryDataSizeInBytes,
            long onDiskDataSizeInBytes, List<?> miscData)
    {
        this.name = name;
        this.targetPath = targetPath;
    }

    public String getName()
    {
        return name;
    }

    public Path getTargetPath()
    {
        return targetPath;
    }
}
