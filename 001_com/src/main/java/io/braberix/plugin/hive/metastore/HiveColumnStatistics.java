/*
 * Groups the figures known for a single column, so a caller reads typed bounds and counts from one
 * object. Each part is set once in the constructor as an Optional or OptionalLong, and an empty
 * part means that figure is not available. The constructor stores what it is given without
 * checking it, so which typed part is filled is decided by the code that builds the object.
 */
package io.braberix.plugin.hive.metastore;

import java.util.Optional;
import java.util.OptionalLong;

/**
 * The statistics of one column: at most one of the typed statistics, with the null and distinct
 * value counts.
 */
public class HiveColumnStatistics
{
    /**
     * Each typed statistic is its own Optional rather than one shared field, so a reader checks
     * the getter that suits the column's type and treats an empty result as no bounds.
     */
    private final Optional<IntegerStatistics> integerStatistics;
    private final Optional<DoubleStatistics> doubleStatistics;
    private final Optional<DecimalStatistics> decimalStatistics;
    private final Optional<DateStatistics> dateStatistics;
    private final Optional<BooleanStatistics> booleanStatistics;
    private final OptionalLong nullsCount;
    private final OptionalLong distinctValuesCount;

    public HiveColumnStatistics(Optional<IntegerStatistics> integerStatistics, Optional<DoubleStatistics> doubleStatistics, Optional<DecimalStatistics> decimalStatistics,
            Optional<DateStatistics> dateStatistics, Optional<BooleanStatistics> booleanStatistics, OptionalLong nullsCount, OptionalLong distinctValuesCount)
    {
        this.integerStatistics = integerStatistics;
        this.doubleStatistics = doubleStatistics;
        this.decimalStatistics = decimalStatistics;
        this.dateStatistics = dateStatistics;
        this.booleanStatistics = booleanStatistics;
        this.nullsCount = nullsCount;
        this.distinctValuesCount = distinctValuesCount;
    }

    public Optional<IntegerStatistics> getIntegerStatistics()
    {
        return integerStatistics;
    }

    public Optional<DoubleStatistics> getDoubleStatistics()
    {
        return doubleStatistics;
    }

    public Optional<DecimalStatistics> getDecimalStatistics()
    {
        return decimalStatistics;
    }

    public Optional<DateStatistics> getDateStatistics()
    {
        return dateStatistics;
    }

    public Optional<BooleanStatistics> getBooleanStatistics()
    {
        return booleanStatistics;
    }

    public OptionalLong getNullsCount()
    {
        return nullsCount;
    }

    public OptionalLong getDistinctValuesCount()
    {
        return distinctValuesCount;
    }
}
