// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.type;

public final class RealType
        extends AbstractType
{
    public static final RealType REAL = new RealType();

    private RealType()
    {
        super("real");
    }
}
