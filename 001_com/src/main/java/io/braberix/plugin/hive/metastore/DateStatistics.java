/*
 * Holds the optional earliest and latest date of a date column; each bound may be empty on its
 * own, and both are fixed once built.
 */
package io.braberix.plugin.hive.metastore;

import java.time.LocalDate;
import java.util.Optional;

public class DateStatistics
{
    private final Optional<LocalDate> min;
    private final Optional<LocalDate> max;

    public DateStatistics(Optional<LocalDate> min, Optional<LocalDate> max)
    {
        this.min = min;
        this.max = max;
    }

    public Optional<LocalDate> getMin()
    {
        return min;
    }

    public Optional<LocalDate> getMax()
    {
        return max;
    }
}
