// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.type;

import io.braberix.spi.type.AbstractType;

public final class JsonType
        extends AbstractType
{
    public static final JsonType JSON = new JsonType();

    private JsonType()
    {
        super("json");
    }
}
