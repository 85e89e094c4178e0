// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.block;

import java.util.Arrays;
import java.util.List;

/**
 * A column of values, one per position; null marks a null cell. Types read the values in the
 * engine's stack representation: long for integral types and REAL bits, double, boolean, Slice.
 */
public interface Block
{
    int getPositionCount();

    Object getObject(int position);

    default boolean isNull(int position)
    {
        return getObject(position) == null;
    }

    static Block of(Object... values)
    {
        List<Object> list = Arrays.asList(values.clone());
        return new Block()
        {
            @Override
            public int getPositionCount()
            {
                return list.size();
            }

            @Override
            public Object getObject(int position)
            {
                return list.get(position);
            }
        };
    }
}
