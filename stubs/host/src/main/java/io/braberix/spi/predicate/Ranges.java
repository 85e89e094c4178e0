// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.predicate;

import java.util.Comparator;
import java.util.List;

public final class Ranges
{
    private static final Comparator<Marker> LOW = (a, b) -> {
        if (a.getValueBlock().isEmpty() || b.getValueBlock().isEmpty()) {
            return Boolean.compare(b.getValueBlock().isEmpty(), a.getValueBlock().isEmpty());
        }
        int result = a.compareValue(b);
        return result != 0 ? result : a.getBound().compareTo(b.getBound());
    };
    private static final Comparator<Marker> HIGH = (a, b) -> {
        if (a.getValueBlock().isEmpty() || b.getValueBlock().isEmpty()) {
            return Boolean.compare(a.getValueBlock().isEmpty(), b.getValueBlock().isEmpty());
        }
        int result = a.compareValue(b);
        return result != 0 ? result : a.getBound().compareTo(b.getBound());
    };

    private final List<Range> ranges;

    Ranges(List<Range> ranges)
    {
        this.ranges = List.copyOf(ranges);
    }

    /**
     * The smallest single range that holds every range of the set.
     */
    public Range getSpan()
    {
        return new Range(ranges.stream().map(Range::getLow).min(LOW).orElseThrow(), ranges.stream().map(Range::getHigh).max(HIGH).orElseThrow());
    }
}
