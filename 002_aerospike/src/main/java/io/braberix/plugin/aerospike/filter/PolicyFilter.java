/*
 * Contract for placing a split's record filter onto an Aerospike read policy; implementations
 * mutate the given policy.
 */
package io.braberix.plugin.aerospike.filter;

import com.aerospike.client.policy.Policy;

import io.braberix.plugin.aerospike.AerospikeSplit;
import io.braberix.plugin.aerospike.AerospikeTableHandle;

public interface PolicyFilter
{
    void setFilter(Policy policy, AerospikeSplit split, AerospikeTableHandle tableHandle);
}
