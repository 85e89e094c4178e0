// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.connector;

import io.braberix.spi.type.Type;

import java.util.List;

public interface RecordSet
{
    List<Type> getColumnTypes();

    RecordCursor cursor();
}
