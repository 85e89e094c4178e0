package io.braberix.plugin.hive;

import io.braberix.spi.connector.ConnectorSplit;

/**
 * One file of the table to read, with the name of its partition (empty for an unpartitioned
 * table).
 */
public class HiveSplit
        implements ConnectorSplit
{
    private final String path;
    private final long length;
    private final String partitionName;

    public HiveSplit(String path, long length, String partitionName)
    {
        this.path = path;
        this.length = length;
        this.partitionName = partitionName;
    }

    public String getPath()
    {
        return path;
    }

    public long getLength()
    {
        return length;
    }

    public String getPartitionName()
    {
        return partitionName;
    }
}
