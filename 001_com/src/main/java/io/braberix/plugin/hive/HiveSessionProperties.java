package io.braberix.plugin.hive;

import io.braberix.spi.connector.ConnectorSession;

import java.util.Locale;

/**
 * Names of the connector's session properties and typed access to their values.
 */
public final class HiveSessionProperties
{
    public static final String HIVE_STORAGE_FORMAT = "hive_storage_format";
    public static final String RESPECT_TABLE_FORMAT = "respect_table_format";

    private HiveSessionProperties()
    {
    }

    public static HiveStorageFormat getHiveStorageFormat(ConnectorSession session)
    {
        return HiveStorageFormat.valueOf(session.getProperty(HIVE_STORAGE_FORMAT, String.class).toUpperCase(Locale.ENGLISH));
    }

    public static boolean isRespectTableFormat(ConnectorSession session)
    {
        return session.getProperty(RESPECT_TABLE_FORMAT, Boolean.class);
    }
}
