/*
 * Builds a scan policy from configuration by copying the records-per-second limit and the maximum
 * number of concurrent nodes. Each call returns a new policy, so a caller's changes never affect
 * another caller's policy.
 */
package io.braberix.plugin.aerospike;

import com.aerospike.client.policy.ScanPolicy;

import io.braberix.plugin.aerospike.config.AerospikeScanPolicyConfig;

import javax.inject.Inject;

public class AerospikeScanPolicyBuilder {
    private final AerospikeScanPolicyConfig scanPolicyConfig;

    @Inject
    AerospikeScanPolicyBuilder(AerospikeScanPolicyConfig scanPolicyConfig) {
        this.scanPolicyConfig = scanPolicyConfig;
    }

    public ScanPolicy getPolicy()
    {
        ScanPolicy scanPolicy = new ScanPolicy();
        scanPolicy.recordsPerSecond = scanPolicyConfig.getRecordsPerSecond();
        scanPolicy.maxConcurrentNodes = scanPolicyConfig.getMaxConcurrentNodes();

        return scanPolicy;
    }
}
