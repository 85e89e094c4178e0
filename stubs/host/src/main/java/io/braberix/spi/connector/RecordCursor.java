// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.connector;

import io.airlift.slice.Slice;
import io.braberix.spi.type.Type;

import java.io.Closeable;

public interface RecordCursor
        extends Closeable
{
    long getCompletedBytes();

    long getReadTimeNanos();

    Type getType(int field);

    boolean advanceNextPosition();

    boolean getBoolean(int field);

    long getLong(int field);

    double getDouble(int field);

    Slice getSlice(int field);

    Object getObject(int field);

    boolean isNull(int field);

    @Override
    void close();
}
