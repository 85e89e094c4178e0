// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.type;

public final class DoubleType
        extends AbstractType
{
    public static final DoubleType DOUBLE = new DoubleType();

    private DoubleType()
    {
        super("double");
    }
}
