// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.type;

public final class DecimalType
        extends AbstractType
{
    private final int scale;

    private DecimalType(int precision, int scale)
    {
        super("decimal(" + precision + "," + scale + ")");
        this.scale = scale;
    }

    public static DecimalType createDecimalType(int precision, int scale)
    {
        return new DecimalType(precision, scale);
    }

    public int getScale()
    {
        return scale;
    }
}
