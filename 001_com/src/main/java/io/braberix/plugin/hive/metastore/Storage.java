/*
 * Holds how a table or partition is stored: a format, a location, an optional bucket property and
 * the serde parameters. It is made through Builder, whose setters may be called in any order and
 * more than once, the last value winning; build() hands them to the private constructor, which
 * copies the parameter map.
 */
package io.braberix.plugin.hive.metastore;

import io.braberix.plugin.hive.HiveBucketProperty;

import java.util.Map;
import java.util.Optional;

public class Storage
{
    private final StorageFormat storageFormat;
    private final String location;
    private final Optional<HiveBucketProperty> bucketProperty;
    private final Map<String, String> serdeParameters;

    private Storage(StorageFormat storageFormat, String location, Optional<HiveBucketProperty> bucketProperty, Map<String, String> serdeParameters)
    {
        this.storageFormat = storageFormat;
        this.location = location;
        this.bucketProperty = bucketProperty;
        // Map.copyOf makes the map unmodifiable and independent of the caller's; a null key or
        // value throws NullPointerException.
        this.serdeParameters = Map.copyOf(serdeParameters);
    }

    public StorageFormat getStorageFormat()
    {
        return storageFormat;
    }

    public String getLocation()
    {
        return location;
    }

    public Optional<HiveBucketProperty> getBucketProperty()
    {
        return bucketProperty;
    }

    public Map<String, String> getSerdeParameters()
    {
        return serdeParameters;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private StorageFormat storageFormat;
        private String location;
        /**
         * bucketProperty and serdeParameters start empty, so only format and location need
         * setting; those two stay null if never set, and build() passes them on unchecked.
         */
        private Optional<HiveBucketProperty> bucketProperty = Optional.empty();
        private Map<String, String> serdeParameters = Map.of();

        public Builder setStorageFormat(StorageFormat storageFormat)
        {
            this.storageFormat = storageFormat;
            return this;
        }

        public Builder setLocation(String location)
        {
            this.location = location;
            return this;
        }

        public Builder setBucketProperty(Optional<HiveBucketProperty> bucketProperty)
        {
            this.bucketProperty = bucketProperty;
            return this;
        }

        public Builder setSerdeParameters(Map<String, String> serdeParameters)
        {
            this.serdeParameters = serdeParameters;
            return this;
        }

        /**
         * Each call makes a new Storage from the current settings, so one builder can yield
         * several, as Partition.Builder does on every build().
         */
        public Storage build()
        {
            return new Storage(storageFormat, location, bucketProperty, serdeParameters);
        }
    }
}
