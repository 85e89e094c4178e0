// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.type;

public final class SmallintType
        extends AbstractType
{
    public static final SmallintType SMALLINT = new SmallintType();

    private SmallintType()
    {
        super("smallint");
    }
}
