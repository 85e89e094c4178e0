// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.predicate;

import io.braberix.spi.predicate.Marker.Bound;
import io.braberix.spi.type.Type;

public final class Range
{
    private final Marker low;
    private final Marker high;

    public Range(Marker low, Marker high)
    {
        this.low = low;
        this.high = high;
    }

    public static Range equal(Type type, Object value)
    {
        return new Range(Marker.of(type, value, Bound.EXACTLY), Marker.of(type, value, Bound.EXACTLY));
    }

    public static Range range(Type type, Object low, boolean lowInclusive, Object high, boolean highInclusive)
    {
        return new Range(Marker.of(type, low, lowInclusive ? Bound.EXACTLY : Bound.ABOVE), Marker.of(type, high, highInclusive ? Bound.EXACTLY : Bound.BELOW));
    }

    public static Range greaterThan(Type type, Object low, boolean inclusive)
    {
        return new Range(Marker.of(type, low, inclusive ? Bound.EXACTLY : Bound.ABOVE), Marker.upperUnbounded(type));
    }

    public static Range lessThan(Type type, Object high, boolean inclusive)
    {
        return new Range(Marker.lowerUnbounded(type), Marker.of(type, high, inclusive ? Bound.EXACTLY : Bound.BELOW));
    }

    public Marker getLow()
    {
        return low;
    }

    public Marker getHigh()
    {
        return high;
    }

    public boolean isSingleValue()
    {
        return low.getBound() == Bound.EXACTLY && high.getBound() == Bound.EXACTLY && low.compareValue(high) == 0;
    }
}
