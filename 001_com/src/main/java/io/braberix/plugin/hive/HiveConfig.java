package io.braberix.plugin.hive;

import io.airlift.configuration.Config;

import java.util.TimeZone;

/**
 * The catalog's settings of the Hive connector beyond its metastore.
 */
public class HiveConfig
{
    private String security = "legacy";
    private String timeZone = TimeZone.getDefault().getID();
    private Integer bucketCount;

    public String getSecurity()
    {
        return security;
    }

    /**
     * The access control: legacy, file or read-only.
     */
    @Config("hive.security")
    public HiveConfig setSecurity(String security)
    {
        this.security = security;
        return this;
    }

    public String getTimeZone()
    {
        return timeZone;
    }

    /**
     * The time zone of the stored data; writes need the JVM to run in it.
     */
    @Config("hive.time-zone")
    public HiveConfig setTimeZone(String timeZone)
    {
        this.timeZone = timeZone;
        return this;
    }

    public Integer getBucketCount()
    {
        return bucketCount;
    }

    /**
     * The bucket count of new tables bucketed without one, when the session sets none.
     */
    @Config("hive.bucket-count")
    public HiveConfig setBucketCount(Integer bucketCount)
    {
        this.bucketCount = bucketCount;
        return this;
    }
}
