// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.type;

import io.airlift.slice.Slice;
import io.braberix.spi.block.Block;

public interface Type
{
    TypeSignature getTypeSignature();

    default TypeId getTypeId()
    {
        return new TypeId(getTypeSignature().toString());
    }

    default String getDisplayName()
    {
        return getTypeSignature().toString();
    }

    default boolean getBoolean(Block block, int position)
    {
        return (Boolean) block.getObject(position);
    }

    default long getLong(Block block, int position)
    {
        return ((Number) block.getObject(position)).longValue();
    }

    default double getDouble(Block block, int position)
    {
        return ((Number) block.getObject(position)).doubleValue();
    }

    default Slice getSlice(Block block, int position)
    {
        return (Slice) block.getObject(position);
    }
}
