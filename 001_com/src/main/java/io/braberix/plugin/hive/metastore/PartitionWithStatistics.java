/*
 * Pairs a partition with its name and statistics, the form addPartitions and renamePartition take;
 * addPartition makes the name from the table's partition column names and the partition's values.
 */
package io.braberix.plugin.hive.metastore;

import io.braberix.plugin.hive.PartitionStatistics;

public class PartitionWithStatistics
{
    private final Partition partition;
    private final String partitionName;
    private final PartitionStatistics statistics;

    public PartitionWithStatistics(Partition partition, String partitionName, PartitionStatistics statistics)
    {
        this.partition = partition;
        this.partitionName = partitionName;
        this.statistics = statistics;
    }

    public Partition getPartition()
    {
        return partition;
    }

    public String getPartitionName()
    {
        return partitionName;
    }

    public PartitionStatistics getStatistics()
    {
        return statistics;
    }
}
