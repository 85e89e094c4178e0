/*
 * A column handle that pairs a name with its Hive type and its role. The engine's type signature
 * is derived from the Hive type.
 */
package io.braberix.plugin.hive;

import io.braberix.spi.connector.ColumnHandle;
import io.braberix.spi.type.TypeSignature;

public class HiveColumnHandle
        implements ColumnHandle
{
    public enum ColumnType
    {
        PARTITION_KEY,
        REGULAR,
        SYNTHESIZED,
    }

    private final String name;
    private final HiveType hiveType;
    private final ColumnType columnType;

    public HiveColumnHandle(String name, HiveType hiveType, ColumnType columnType)
    {
        this.name = name;
        this.hiveType = hiveType;
        this.columnType = columnType;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Returns the same value as getName.
     */
    public String getColumnName()
    {
        return name;
    }

    public HiveType getHiveType()
    {
        return hiveType;
    }

    public TypeSignature getTypeSignature()
    {
        return hiveType.getTypeSignature();
    }

    public ColumnType getColumnType()
    {
        return columnType;
    }

    /**
     * Only synthesized columns are hidden, so a PARTITION_KEY or REGULAR column gives false.
     */
    public boolean isHidden()
    {
        return columnType == ColumnType.SYNTHESIZED;
    }
}
