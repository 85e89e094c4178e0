// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.connector;

import io.braberix.spi.type.Type;

public class ColumnMetadata
{
    private final String name;
    private final Type type;
    private final String comment;
    private final boolean hidden;

    public ColumnMetadata(String name, Type type)
    {
        this(name, type, null, false);
    }

    public ColumnMetadata(String name, Type type, String comment, boolean hidden)
    {
        this.name = name;
        this.type = type;
        this.comment = comment;
        this.hidden = hidden;
    }

    public String getName()
    {
        return name;
    }

    public Type getType()
    {
        return type;
    }

    public String getComment()
    {
        return comment;
    }

    public boolean isHidden()
    {
        return hidden;
    }
}
