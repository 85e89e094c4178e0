/*
 * Wraps a normalized Hive type name and converts it to the engine's type signature by renaming the
 * few base names that differ, keeping any parameters. Equality and hashing use the normalized
 * text, so spacing or case in the original name does not matter.
 */
package io.braberix.plugin.hive;

import io.braberix.spi.type.Type;
import io.braberix.spi.type.TypeSignature;

import java.util.Locale;
import java.util.Map;

/**
 * A Hive column type, kept as its Hive type name such as {@code int} or {@code decimal(10,2)}.
 */
public final class HiveType
{
    /**
     * Hive base names whose engine names differ; any other base name is used unchanged.
     */
    private static final Map<String, String> ENGINE_NAMES = Map.of("int", "integer", "float", "real", "string", "varchar", "binary", "varbinary");

    private final HiveTypeName hiveTypeName;

    public HiveType(String hiveTypeName)
    {
        // Lowercasing and removing spaces turns "DECIMAL(10, 2)" into "decimal(10,2)".
        this.hiveTypeName = new HiveTypeName(hiveTypeName.toLowerCase(Locale.ENGLISH).replace(" ", ""));
    }

    public static HiveType toHiveType(TypeTranslator typeTranslator, Type type)
    {
        return new HiveType(typeTranslator.translate(type));
    }

    public HiveTypeName getHiveTypeName()
    {
        return hiveTypeName;
    }

    /**
     * The base name without parameters, such as {@code varchar} for {@code varchar(10)}.
     */
    public String getBaseName()
    {
        String name = hiveTypeName.toString();
        int end = name.indexOf('(');
        // Without '(' the whole name is the base, so "array<int>" stays as it is.
        return end < 0 ? name : name.substring(0, end);
    }

    public TypeSignature getTypeSignature()
    {
        String base = getBaseName();
        // Swaps the base name and appends the rest: "int" becomes "integer", "string" becomes
        // "varchar", and "decimal(10,2)" is kept.
        return TypeSignature.parseTypeSignature(ENGINE_NAMES.getOrDefault(base, base) + hiveTypeName.toString().substring(base.length()));
    }

    @Override
    public boolean equals(Object other)
    {
        // Compares against the other object's toString, which for a HiveType is its normalized
        // name.
        return other instanceof HiveType && hiveTypeName.toString().equals(other.toString());
    }

    @Override
    public int hashCode()
    {
        return hiveTypeName.toString().hashCode();
    }

    @Override
    public String toString()
    {
        return hiveTypeName.toString();
    }
}
