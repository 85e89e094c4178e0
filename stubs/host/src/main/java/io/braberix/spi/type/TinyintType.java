// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.type;

public final class TinyintType
        extends AbstractType
{
    public static final TinyintType TINYINT = new TinyintType();

    private TinyintType()
    {
        super("tinyint");
    }
}
