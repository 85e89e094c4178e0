/*
 * Holds the optional smallest and largest value of a decimal column as BigDecimal, so no precision
 * is lost; either bound may be empty.
 */
package io.braberix.plugin.hive.metastore;

import java.math.BigDecimal;
import java.util.Optional;

public class DecimalStatistics
{
    private final Optional<BigDecimal> min;
    private final Optional<BigDecimal> max;

    public DecimalStatistics(Optional<BigDecimal> min, Optional<BigDecimal> max)
    {
        this.min = min;
        this.max = max;
    }

    public Optional<BigDecimal> getMin()
    {
        return min;
    }

    public Optional<BigDecimal> getMax()
    {
        return max;
    }
}
