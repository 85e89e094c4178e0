package io.braberix.plugin.hive;

/**
 * The name of a Hive type as the metastore stores it.
 */
public final class HiveTypeName
{
    private final String value;

    HiveTypeName(String value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return value;
    }
}
