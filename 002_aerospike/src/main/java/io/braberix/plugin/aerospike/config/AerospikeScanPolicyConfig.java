/*
 * Holds two scan-policy settings for the Aerospike plugin, bound from aerospike.scanpolicy.*
 * properties through Airlift's @Config setters, which return this for chaining. Both are primitive
 * ints that start at 0 and are checked by @Min(0) on their getters.
 */
package io.braberix.plugin.aerospike.config;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;

import javax.validation.constraints.Min;

public class AerospikeScanPolicyConfig
{
    public static final String AEROSPIKE_SCANPOLICY_RECORDS_PER_SECOND = "aerospike.scanpolicy.recordsPerSecond";
    public static final String AEROSPIKE_SCANPOLICY_MAX_CONCURRENT_NODES = "aerospike.scanpolicy.maxConcurrentNodes";

    private int recordsPerSecond;
    private int maxConcurrentNodes;

    /**
     * Zero, the default, passes validation, while negative values fail it.
     */
    @Min(0)
    public int getRecordsPerSecond()
    {
        return recordsPerSecond;
    }

    @Config(AEROSPIKE_SCANPOLICY_RECORDS_PER_SECOND)
    @ConfigDescription("Aerospike scan policy records per second")
    public AerospikeScanPolicyConfig setRecordsPerSecond(int recordsPerSecond)
    {
        this.recordsPerSecond = recordsPerSecond;
        return this;
    }

    /**
     * The same rule applies here: 0 is both the default and the lowest accepted value.
     */
    @Min(0)
    public int getMaxConcurrentNodes()
    {
        return maxConcurrentNodes;
    }

    @Config(AEROSPIKE_SCANPOLICY_MAX_CONCURRENT_NODES)
    @ConfigDescription("Aerospike scan policy max concurrent nodes")
    public AerospikeScanPolicyConfig setMaxConcurrentNodes(int maxConcurrentNodes)
    {
        this.maxConcurrentNodes = maxConcurrentNodes;
        return this;
    }
}
