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
    private final String partitionName;

    public HiveSplit(String path, String partitionName)
    {
        this.path = path;
        this.partitionName = partitionName;
    }

    public String getPath()
    {
        return path;
    }

    public String getPartitionName()
    {
        return partitionName;
    }
}
