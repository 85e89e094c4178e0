/*
 * Holds a boolean column's optional counts of true and false values, fixed at construction; either
 * count may be empty independently of the other.
 */
package io.braberix.plugin.hive.metastore;

import java.util.OptionalLong;

public class BooleanStatistics
{
    private final OptionalLong trueCount;
    private final OptionalLong falseCount;

    public BooleanStatistics(OptionalLong trueCount, OptionalLong falseCount)
    {
        this.trueCount = trueCount;
        this.falseCount = falseCount;
    }

    public OptionalLong getTrueCount()
    {
        return trueCount;
    }

    public OptionalLong getFalseCount()
    {
        return falseCount;
    }
}
