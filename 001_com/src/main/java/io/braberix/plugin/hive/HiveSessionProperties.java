/*
 * Declares the connector's session properties and reads two of them back from a session; the
 * getters look up the same constants that getSessionProperties registers, so a renamed constant
 * changes both sides together.
 */
package io.braberix.plugin.hive;

import io.braberix.spi.connector.ConnectorSession;
import io.braberix.spi.session.PropertyMetadata;

import java.util.List;
import java.util.Locale;

import static io.braberix.spi.session.PropertyMetadata.booleanProperty;
import static io.braberix.spi.session.PropertyMetadata.integerProperty;
import static io.braberix.spi.session.PropertyMetadata.stringProperty;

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

    /**
     * The session properties, bucket_count and bucketed_by being the bucketing of new tables
     * created without any (-1 and empty for none).
     */
    public static List<PropertyMetadata<?>> getSessionProperties()
    {
        // All four are registered as not hidden, with defaults ORC, true, -1 and the empty string;
        // bucket_count and bucketed_by use literal names and have no getter in this class.
        return List.of(
                stringProperty(HIVE_STORAGE_FORMAT, "Storage format of new partitions when the table's is not respected", HiveStorageFormat.ORC.name(), false),
                booleanProperty(RESPECT_TABLE_FORMAT, "Write new partitions in the table's storage format", true, false),
                integerProperty("bucket_count", "Bucket count of new bucketed tables", -1, false),
                stringProperty("bucketed_by", "Comma-separated bucketing columns of new tables", "", false));
    }

    public static HiveStorageFormat getHiveStorageFormat(ConnectorSession session)
    {
        // The stored text is upper-cased with the English locale before the enum lookup, so
        // "parquet" yields PARQUET; a name matching no constant makes valueOf throw
        // IllegalArgumentException.
        return HiveStorageFormat.valueOf(session.getProperty(HIVE_STORAGE_FORMAT, String.class).toUpperCase(Locale.ENGLISH));
    }

    public static boolean isRespectTableFormat(ConnectorSession session)
    {
        // Defaults to true, so new partitions follow the table's format unless the session turns
        // this off.
        return session.getProperty(RESPECT_TABLE_FORMAT, Boolean.class);
    }
}
