/*
 * Holds four basic statistics: file count, row count, in-memory data size and on-disk data size.
 * Each is an OptionalLong that stays empty when its value is unknown.
 */
package io.braberix.plugin.hive;

import java.util.OptionalLong;

public class HiveBasicStatistics
{
    private final OptionalLong fileCount;
    private final OptionalLong rowCount;
    private final OptionalLong inMemoryDataSizeInBytes;
    private final OptionalLong onDiskDataSizeInBytes;

    public HiveBasicStatistics(OptionalLong fileCount, OptionalLong rowCount, OptionalLong inMemoryDataSizeInBytes, OptionalLong onDiskDataSizeInBytes)
    {
        this.fileCount = fileCount;
        this.rowCount = rowCount;
        this.inMemoryDataSizeInBytes = inMemoryDataSizeInBytes;
        this.onDiskDataSizeInBytes = onDiskDataSizeInBytes;
    }

    /**
     * All four values are empty, which means unknown rather than zero, so callers must not read
     * them as counts of 0.
     */
    public static HiveBasicStatistics createEmptyStatistics()
    {
        return new HiveBasicStatistics(OptionalLong.empty(), OptionalLong.empty(), OptionalLong.empty(), OptionalLong.empty());
    }

    public OptionalLong getFileCount()
    {
        return fileCount;
    }

    public OptionalLong getRowCount()
    {
        return rowCount;
    }

    public OptionalLong getInMemoryDataSizeInBytes()
    {
        return inMemoryDataSizeInBytes;
    }

    public OptionalLong getOnDiskDataSizeInBytes()
    {
        return onDiskDataSizeInBytes;
    }
}
