// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.type;

public final class IntegerType
        extends AbstractType
{
    public static final IntegerType INTEGER = new IntegerType();

    private IntegerType()
    {
        super("integer");
    }
}
