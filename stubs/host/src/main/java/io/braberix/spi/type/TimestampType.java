// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.type;

public final class TimestampType
        extends AbstractType
{
    public static final TimestampType TIMESTAMP = new TimestampType();

    private TimestampType()
    {
        super("timestamp");
    }
}
