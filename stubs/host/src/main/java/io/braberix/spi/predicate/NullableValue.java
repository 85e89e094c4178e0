// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.predicate;

import io.braberix.spi.type.Type;

public final class NullableValue
{
    private final Type type;
    private final Object value;

    public NullableValue(Type type, Object value)
    {
        this.type = type;
        this.value = value;
    }

    public static NullableValue of(Type type, Object value)
    {
        return new NullableValue(type, value);
    }

    public static NullableValue asNull(Type type)
    {
        return new NullableValue(type, null);
    }

    public Type getType()
    {
        return type;
    }

    public Object getValue()
    {
        return value;
    }

    public boolean isNull()
    {
        return value == null;
    }
}
