// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.security;

public class PrestoPrincipal
{
    private final PrincipalType type;
    private final String name;

    public PrestoPrincipal(PrincipalType type, String name)
    {
        this.type = type;
        this.name = name;
    }

    public PrincipalType getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }
}
