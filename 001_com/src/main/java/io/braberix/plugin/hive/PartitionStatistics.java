/*
 * An immutable pair of basic statistics and per-column statistics keyed by column name, with one
 * shared empty instance.
 */
package io.braberix.plugin.hive;

import io.braberix.plugin.hive.metastore.HiveColumnStatistics;

import java.util.Map;

public class PartitionStatistics
{
    /**
     * Built once when the class loads; empty() returns this same object on every call.
     */
    private static final PartitionStatistics EMPTY = new PartitionStatistics(HiveBasicStatistics.createEmptyStatistics(), Map.of());

    private final HiveBasicStatistics basicStatistics;
    private final Map<String, HiveColumnStatistics> columnStatistics;

    public PartitionStatistics(HiveBasicStatistics basicStatistics, Map<String, HiveColumnStatistics> columnStatistics)
    {
        this.basicStatistics = basicStatistics;
        // Map.copyOf makes an unmodifiable copy and throws NullPointerException on null keys or
        // values.
        this.columnStatistics = Map.copyOf(columnStatistics);
    }

    public static PartitionStatistics empty()
    {
        return EMPTY;
    }

    public HiveBasicStatistics getBasicStatistics()
    {
        return basicStatistics;
    }

    public Map<String, HiveColumnStatistics> getColumnStatistics()
    {
        return columnStatistics;
    }
}
