// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.type;

public final class BooleanType
        extends AbstractType
{
    public static final BooleanType BOOLEAN = new BooleanType();

    private BooleanType()
    {
        super("boolean");
    }
}
