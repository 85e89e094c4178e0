// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.predicate;

import io.braberix.spi.block.Block;
import io.braberix.spi.type.Type;

import java.util.Optional;

/**
 * One end of a range: a value with how it bounds (just below, exactly, just above), or no value
 * for an unbounded end.
 */
public final class Marker
{
    public enum Bound
    {
        BELOW, EXACTLY, ABOVE
    }

    private final Type type;
    private final Optional<Block> valueBlock;
    private final Bound bound;

    private Marker(Type type, Optional<Block> valueBlock, Bound bound)
    {
        this.type = type;
        this.valueBlock = valueBlock;
        this.bound = bound;
    }

    public static Marker lowerUnbounded(Type type)
    {
        return new Marker(type, Optional.empty(), Bound.ABOVE);
    }

    public static Marker upperUnbounded(Type type)
    {
        return new Marker(type, Optional.empty(), Bound.BELOW);
    }

    public static Marker of(Type type, Object value, Bound bound)
    {
        return new Marker(type, Optional.of(Block.of(value)), bound);
    }

    public Type getType()
    {
        return type;
    }

    public Optional<Block> getValueBlock()
    {
        return valueBlock;
    }

    public Object getValue()
    {
        return valueBlock.orElseThrow(() -> new IllegalStateException("No value for an unbounded marker")).getObject(0);
    }

    public Bound getBound()
    {
        return bound;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    int compareValue(Marker other)
    {
        return ((Comparable) getValue()).compareTo(other.getValue());
    }
}
