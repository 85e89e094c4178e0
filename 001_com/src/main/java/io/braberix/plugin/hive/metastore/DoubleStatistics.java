/*
 * Holds the optional smallest and largest value of a floating-point column; either bound may be
 * empty, and both are fixed at construction.
 */
package io.braberix.plugin.hive.metastore;

import java.util.OptionalDouble;

public class DoubleStatistics
{
    private final OptionalDouble min;
    private final OptionalDouble max;

    public DoubleStatistics(OptionalDouble min, OptionalDouble max)
    {
        this.min = min;
        this.max = max;
    }

    public OptionalDouble getMin()
    {
        return min;
    }

    public OptionalDouble getMax()
    {
        return max;
    }
}
