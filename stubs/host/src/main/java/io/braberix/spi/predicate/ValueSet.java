// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.predicate;

import io.braberix.spi.type.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The values a column may take, as a union of ranges; a single value is a range from the value
 * to itself.
 */
public final class ValueSet
{
    private final List<Range> ranges;

    private ValueSet(List<Range> ranges)
    {
        this.ranges = List.copyOf(ranges);
    }

    public static ValueSet of(Type type, Object first, Object... rest)
    {
        List<Range> ranges = new ArrayList<>();
        ranges.add(Range.equal(type, first));
        Arrays.stream(rest).forEach(value -> ranges.add(Range.equal(type, value)));
        return new ValueSet(ranges);
    }

    public static ValueSet ofRanges(Range first, Range... rest)
    {
        List<Range> ranges = new ArrayList<>();
        ranges.add(first);
        ranges.addAll(Arrays.asList(rest));
        return new ValueSet(ranges);
    }

    public Type getType()
    {
        return ranges.get(0).getLow().getType();
    }

    public boolean isSingleValue()
    {
        return ranges.size() == 1 && ranges.get(0).isSingleValue();
    }

    public Object getSingleValue()
    {
        if (!isSingleValue()) {
            throw new IllegalStateException("ValueSet does not have just a single value");
        }
        return ranges.get(0).getLow().getValue();
    }

    public boolean isDiscreteSet()
    {
        return ranges.stream().allMatch(Range::isSingleValue);
    }

    public List<Object> getDiscreteSet()
    {
        if (!isDiscreteSet()) {
            throw new IllegalStateException("ValueSet is not a discrete set");
        }
        return ranges.stream().map(range -> range.getLow().getValue()).toList();
    }

    public Ranges getRanges()
    {
        return new Ranges(ranges);
    }
}
