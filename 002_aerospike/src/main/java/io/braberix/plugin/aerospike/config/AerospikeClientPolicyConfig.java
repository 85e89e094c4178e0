/*
 * Holds optional overrides for the Aerospike client policy: credentials, cluster name,
 * authentication mode, connection pool sizes, socket idle time, tend interval, timeout and three
 * flags. They are bound from aerospike.clientpolicy.* properties by Airlift's @Config setters,
 * which return this so calls can chain. Every field is a String or a boxed Integer or Boolean, so
 * a property that is never configured stays null and can be told apart from one set to 0 or false.
 * No setter checks or converts its value and no getter carries a validation rule, so this class
 * imposes no ranges.
 */
package io.braberix.plugin.aerospike.config;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;

public class AerospikeClientPolicyConfig
{
    /**
     * Keys use camelCase after the aerospike.clientpolicy. prefix, unlike the kebab-case keys in
     * AerospikeClientConfig, so property files must match this spelling exactly; each key is bound
     * by the setter that names it.
     */
    public static final String AEROSPIKE_CLIENTPOLICY_USER = "aerospike.clientpolicy.user";
    public static final String AEROSPIKE_CLIENTPOLICY_PASSWORD = "aerospike.clientpolicy.password";
    public static final String AEROSPIKE_CLIENTPOLICY_CLUSTER_NAME = "aerospike.clientpolicy.clusterName";
    public static final String AEROSPIKE_CLIENTPOLICY_AUTH_MODE = "aerospike.clientpolicy.authMode";
    public static final String AEROSPIKE_CLIENTPOLICY_CONN_POOLS_PER_NODE = "aerospike.clientpolicy.connPoolsPerNode";
    public static final String AEROSPIKE_CLIENTPOLICY_MAX_CONNS_PER_NODE = "aerospike.clientpolicy.maxConnsPerNode";
    public static final String AEROSPIKE_CLIENTPOLICY_MAX_SOCKET_IDLE = "aerospike.clientpolicy.maxSocketIdle";
    public static final String AEROSPIKE_CLIENTPOLICY_TEND_INTERVAL = "aerospike.clientpolicy.tendInterval";
    public static final String AEROSPIKE_CLIENTPOLICY_TIMEOUT = "aerospike.clientpolicy.timeout";
    public static final String AEROSPIKE_CLIENTPOLICY_FAILIFNOTCONNECTED = "aerospike.clientpolicy.failIfNotConnected";
    public static final String AEROSPIKE_CLIENTPOLICY_SHAREDTHREADPOOL = "aerospike.clientpolicy.sharedThreadPool";
    public static final String AEROSPIKE_CLIENTPOLICY_USESERVICESALTERNATE = "aerospike.clientpolicy.useServicesAlternate";

    /**
     * The field is called username but binds to the key ending in .user.
     */
    private String username;
    /**
     * Held as plain text exactly as configured, and getPassword returns it unchanged.
     */
    private String password;
    private String clusterName;
    /**
     * Kept as free text, and nothing here checks it against a set of allowed modes, so a
     * misspelled value is still accepted when binding.
     */
    private String authMode;
    private Integer connPoolsPerNode;
    private Integer maxConnsPerNode;
    /**
     * Stored as the raw integer from the property, with no unit conversion.
     */
    private Integer maxSocketIdle;
    private Integer tendInterval;
    private Integer timeout;
    /**
     * Boxed so that an absent property reads as null instead of false.
     */
    private Boolean failIfNotConnected;
    private Boolean sharedThreadPool;
    private Boolean useServicesAlternate;

    public String getUsername()
    {
        return username;
    }

    @Config(AEROSPIKE_CLIENTPOLICY_USER)
    @ConfigDescription("Aerospike client policy username")
    public AerospikeClientPolicyConfig setUsername(String username)
    {
        this.username = username;
        return this;
    }

    /**
     * Returns null when no password is configured.
     */
    public String getPassword()
    {
        return password;
    }

    @Config(AEROSPIKE_CLIENTPOLICY_PASSWORD)
    @ConfigDescription("Aerospike client policy password")
    public AerospikeClientPolicyConfig setPassword(String password)
    {
        this.password = password;
        return this;
    }

    public String getClusterName()
    {
        return clusterName;
    }

    @Config(AEROSPIKE_CLIENTPOLICY_CLUSTER_NAME)
    @ConfigDescription("Aerospike client policy cluster name")
    public AerospikeClientPolicyConfig setClusterName(String clusterName)
    {
        this.clusterName = clusterName;
        return this;
    }

    public String getAuthMode()
    {
        return authMode;
    }

    @Config(AEROSPIKE_CLIENTPOLICY_AUTH_MODE)
    @ConfigDescription("Aerospike client policy authentication mode")
    public AerospikeClientPolicyConfig setAuthMode(String authMode)
    {
        this.authMode = authMode;
        return this;
    }

    public Integer getConnPoolsPerNode()
    {
        return connPoolsPerNode;
    }

    @Config(AEROSPIKE_CLIENTPOLICY_CONN_POOLS_PER_NODE)
    @ConfigDescription("Aerospike client policy connection pools per node")
    public AerospikeClientPolicyConfig setConnPoolsPerNode(Integer connPoolsPerNode)
    {
        this.connPoolsPerNode = connPoolsPerNode;
        return this;
    }

    public Integer getMaxConnsPerNode()
    {
        return maxConnsPerNode;
    }

    @Config(AEROSPIKE_CLIENTPOLICY_MAX_CONNS_PER_NODE)
    @ConfigDescription("Aerospike client policy max connections per node")
    public AerospikeClientPolicyConfig setMaxConnsPerNode(Integer maxConnsPerNode)
    {
        this.maxConnsPerNode = maxConnsPerNode;
        return this;
    }

    public Integer getMaxSocketIdle()
    {
        return maxSocketIdle;
    }

    @Config(AEROSPIKE_CLIENTPOLICY_MAX_SOCKET_IDLE)
    @ConfigDescription("Aerospike client policy max socket idle time")
    public AerospikeClientPolicyConfig setMaxSocketIdle(Integer maxSocketIdle)
    {
        this.maxSocketIdle = maxSocketIdle;
        return this;
    }

    public Integer getTendInterval()
    {
        return tendInterval;
    }

    @Config(AEROSPIKE_CLIENTPOLICY_TEND_INTERVAL)
    @ConfigDescription("Aerospike client policy tend interval")
    public AerospikeClientPolicyConfig setTendInterval(Integer tendInterval)
    {
        this.tendInterval = tendInterval;
        return this;
    }

    public Integer getTimeout()
    {
        return timeout;
    }

    @Config(AEROSPIKE_CLIENTPOLICY_TIMEOUT)
    @ConfigDescription("Aerospike client policy timeout")
    public AerospikeClientPolicyConfig setTimeout(Integer timeout)
    {
        this.timeout = timeout;
        return this;
    }

    /**
     * Returns null, not false, when the flag was never configured, so a caller that unboxes it
     * directly gets a NullPointerException.
     */
    public Boolean getFailIfNotConnected()
    {
        return failIfNotConnected;
    }

    @Config(AEROSPIKE_CLIENTPOLICY_FAILIFNOTCONNECTED)
    public AerospikeClientPolicyConfig setFailIfNotConnected(Boolean failIfNotConnected)
    {
        this.failIfNotConnected = failIfNotConnected;
        return this;
    }

    public Boolean getSharedThreadPool()
    {
        return sharedThreadPool;
    }

    @Config(AEROSPIKE_CLIENTPOLICY_SHAREDTHREADPOOL)
    public AerospikeClientPolicyConfig setSharedThreadPool(Boolean sharedThreadPool)
    {
        this.sharedThreadPool = sharedThreadPool;
        return this;
    }

    public Boolean getUseServicesAlternate()
    {
        return useServicesAlternate;
    }

    @Config(AEROSPIKE_CLIENTPOLICY_USESERVICESALTERNATE)
    public AerospikeClientPolicyConfig setUseServicesAlternate(Boolean useServicesAlternate)
    {
        this.useServicesAlternate = useServicesAlternate;
        return this;
    }
}
