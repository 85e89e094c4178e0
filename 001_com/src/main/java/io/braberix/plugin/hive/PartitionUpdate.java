package io.braberix.plugin.hive;

import java.util.List;

import org.apache.hadoop.fs.Path;

/**
 * What a write did to one partition: its name, how it changed, where its files were written and
 * where they end up, and the sizes written.
 */
public class PartitionUpdate
{
    public enum UpdateMode
    {
        NEW,
        APPEND,
        OVERWRITE,
    }

    private final String name;
    private final UpdateMode updateMode;
    private final Path writePath;
    private final Path targetPath;
    private final List<String> fileNames;
    private final long rowCount;
    private final long inMemoryDataSizeInBytes;
    private final long onDiskDataSizeInBytes;
    private final List<?> miscData;

    public PartitionUpdate(String name, UpdateMode updateMode, Path writePath, Path targetPath, List<String> fileNames, long rowCount, long inMemoryDataSizeInBytes,
            long onDiskDataSizeInBytes, List<?> miscData)
    {
        this.name = name;
        this.updateMode = updateMode;
        this.writePath = writePath;
        this.targetPath = targetPath;
        this.fileNames = List.copyOf(fileNames);
        this.rowCount = rowCount;
        this.inMemoryDataSizeInBytes = inMemoryDataSizeInBytes;
        this.onDiskDataSizeInBytes = onDiskDataSizeInBytes;
        this.miscData = List.copyOf(miscData);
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
