/*
 * Keeps a bucketing description as an immutable value, and the nested BucketingVersion maps each
 * hashing scheme to its number.
 */
package io.braberix.plugin.hive;

import io.braberix.plugin.hive.metastore.SortingColumn;

import java.util.List;

/**
 * How a table or partition is bucketed: the columns, the bucket count, the sort order within a
 * bucket and the hash function version.
 */
public class HiveBucketProperty
{
    private final List<String> bucketedBy;
    private final BucketingVersion bucketingVersion;
    private final int bucketCount;
    private final List<SortingColumn> sortedBy;

    public HiveBucketProperty(List<String> bucketedBy, BucketingVersion bucketingVersion, int bucketCount, List<SortingColumn> sortedBy)
    {
        // List.copyOf makes immutable copies, so getters hand out lists that callers cannot
        // change. It throws NullPointerException on a null list or null element.
        this.bucketedBy = List.copyOf(bucketedBy);
        this.bucketingVersion = bucketingVersion;
        this.bucketCount = bucketCount;
        // Sorting columns are copied the same way, and an empty list means no order within a
        // bucket.
        this.sortedBy = List.copyOf(sortedBy);
    }

    public List<String> getBucketedBy()
    {
        return bucketedBy;
    }

    public BucketingVersion getBucketingVersion()
    {
        return bucketingVersion;
    }

    public int getBucketCount()
    {
        return bucketCount;
    }

    public List<SortingColumn> getSortedBy()
    {
        return sortedBy;
    }

    /**
     * Each constant carries its number, BUCKETING_V1 is 1 and BUCKETING_V2 is 2, and getVersion
     * returns it.
     */
    public enum BucketingVersion
    {
        BUCKETING_V1(1),
        BUCKETING_V2(2);

        private final int version;

        BucketingVersion(int version)
        {
            this.version = version;
        }

        public int getVersion()
        {
            return version;
        }
    }
}
