// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.predicate;

import io.braberix.spi.type.Type;

public final class Domain
{
    private final ValueSet values;
    private final boolean nullAllowed;

    private Domain(ValueSet values, boolean nullAllowed)
    {
        this.values = values;
        this.nullAllowed = nullAllowed;
    }

    public static Domain create(ValueSet values, boolean nullAllowed)
    {
        return new Domain(values, nullAllowed);
    }

    public static Domain singleValue(Type type, Object value)
    {
        return new Domain(ValueSet.of(type, value), false);
    }

    public Type getType()
    {
        return values.getType();
    }

    public ValueSet getValues()
    {
        return values;
    }

    public boolean isNullAllowed()
    {
        return nullAllowed;
    }

    public boolean isSingleValue()
    {
        return !nullAllowed && values.isSingleValue();
    }

    public Object getSingleValue()
    {
        return values.getSingleValue();
    }
}
