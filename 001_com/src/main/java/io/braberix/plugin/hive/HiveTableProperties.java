/*
 * Lists the CREATE TABLE properties with their types and defaults. The list is built per call from
 * a HiveConfig, because one default comes from the catalog's configuration. The property names are
 * constants so that code reading a table's properties uses the same keys.
 */
package io.braberix.plugin.hive;

import io.braberix.spi.session.PropertyMetadata;

import java.util.List;

import static io.braberix.spi.session.PropertyMetadata.booleanProperty;
import static io.braberix.spi.session.PropertyMetadata.integerProperty;
import static io.braberix.spi.session.PropertyMetadata.stringProperty;

/**
 * The properties of CREATE TABLE. The engine passes each of them, a property not set with its
 * default; config_bucket_count carries hive.bucket-count to the bucketing defaults.
 */
public final class HiveTableProperties
{
    /**
     * Each key must match the name the engine stores the property's value under.
     */
    public static final String LOCATION = "location";
    public static final String EXTERNAL = "external";
    public static final String FORMAT = "format";
    public static final String PARTITIONED_BY = "partitioned_by";
    public static final String BUCKETED_BY = "bucketed_by";
    public static final String BUCKET_COUNT = "bucket_count";
    public static final String SORTED_BY = "sorted_by";
    public static final String TRANSACTIONAL = "transactional";

    private HiveTableProperties()
    {
    }

    /**
     * List.class is the only class literal available for the list-valued properties; this raw type
     * is why the rawtypes and unchecked warnings are suppressed.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<PropertyMetadata<?>> getTableProperties(HiveConfig config)
    {
        return List.of(
                stringProperty(LOCATION, "File system location URI of the table", null, false),
                booleanProperty(EXTERNAL, "Whether the table is external: its location is taken as it is", false, false),
                stringProperty(FORMAT, "Hive storage format of the table", HiveStorageFormat.ORC.name(), false),
                new PropertyMetadata<>(PARTITIONED_BY, "Partition columns", List.class, List.of(), false),
                new PropertyMetadata<>(BUCKETED_BY, "Bucketing columns", List.class, List.of(), false),
                integerProperty(BUCKET_COUNT, "Number of buckets", 0, false),
                new PropertyMetadata<>(SORTED_BY, "Bucket sorting columns", List.class, List.of(), false),
                booleanProperty(TRANSACTIONAL, "Whether the table is transactional", false, false),
                integerProperty("config_bucket_count", "Bucket count configured for the catalog", config.getBucketCount(), true));
    }
}
