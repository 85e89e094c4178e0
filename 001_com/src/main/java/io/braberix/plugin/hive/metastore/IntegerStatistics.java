/*
 * Holds the optional least and greatest value of an integer column as longs; each bound may be
 * empty on its own.
 */
package io.braberix.plugin.hive.metastore;

import java.util.OptionalLong;

public class IntegerStatistics
{
    private final OptionalLong min;
    private final OptionalLong max;

    public IntegerStatistics(OptionalLong min, OptionalLong max)
    {
        this.min = min;
        this.max = max;
    }

    public OptionalLong getMin()
    {
        return min;
    }

    public OptionalLong getMax()
    {
        return max;
    }
}
