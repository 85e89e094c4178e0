// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.statistics;

import java.util.OptionalLong;

/**
 * What a connector knows of a table's size: its row count, when known.
 */
public final class TableStatistics
{
    private static final TableStatistics EMPTY = new TableStatistics(OptionalLong.empty());

    private final OptionalLong rowCount;

    public TableStatistics(OptionalLong rowCount)
    {
        this.rowCount = rowCount;
    }

    public static TableStatistics empty()
    {
        return EMPTY;
    }

    public OptionalLong getRowCount()
    {
        return rowCount;
    }
}
