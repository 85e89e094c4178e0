// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.type;

import java.util.Optional;

public final class VarcharType
        extends AbstractType
{
    public static final VarcharType VARCHAR = new VarcharType(Optional.empty());

    private VarcharType(Optional<Integer> length)
    {
        super(length.map(value -> "varchar(" + value + ")").orElse("varchar"));
    }

    public static VarcharType createVarcharType(int length)
    {
        return new VarcharType(Optional.of(length));
    }
}
