/*
 * Holds the Aerospike plugin's connection and table settings, bound from aerospike.* properties
 * through Airlift's @Config setters. Each setter returns this, so calls can chain. Fields keep
 * their defaults unless a property overrides them, and bean validation checks the @NotNull and
 * @Min rules on the getters against the bound object. The host list is the only value derived
 * while binding: its setter parses the string with the Aerospike client's Host.parseHosts and
 * reads the port field as it stands at that moment, so a non-default port must be applied first to
 * take effect.
 */
package io.braberix.plugin.aerospike.config;

import com.aerospike.client.Host;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;

import java.util.Objects;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

public class AerospikeClientConfig
{
    public static final String AEROSPIKE_HOSTNAME = "aerospike.hostname";
    public static final String AEROSPIKE_PORT = "aerospike.port";
    public static final String AEROSPIKE_HOSTLIST = "aerospike.hostlist";
    public static final String AEROSPIKE_TABLE_DESC_DIR = "aerospike.table-desc-dir";
    public static final String AEROSPIKE_SPLIT_NUMBER = "aerospike.split-number";
    public static final String AEROSPIKE_CACHE_TTL_MS = "aerospike.cache-ttl-ms";
    public static final String AEROSPIKE_DEFAULT_SET_NAME = "aerospike.default-set-name";
    public static final String AEROSPIKE_STRICT_SCHEMAS = "aerospike.strict-schemas";
    public static final String AEROSPIKE_RECORD_KEY_NAME = "aerospike.record-key-name";
    public static final String AEROSPIKE_RECORD_KEY_HIDDEN = "aerospike.record-key-hidden";
    public static final String AEROSPIKE_ENABLE_STATISTICS = "aerospike.enable-statistics";
    public static final String AEROSPIKE_INSERT_REQUIRE_KEY = "aerospike.insert-require-key";

    private String hostname = "localhost";
    private int port = 3000;
    /**
     * Stays null unless aerospike.hostlist is configured, because there is no default host list.
     */
    private Host[] hostList;
    private String tableDescDir = "etc/aerospike";
    private int splitNumber = 16;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes; the product is computed in int and fits
     * well within its range.
     */
    private long cacheTTLMs = 30 * 60 * 1000;
    private String defaultSetName = "__default";
    private boolean strictSchemas;
    private String recordKeyName = "__key";
    private boolean recordKeyHidden = true;
    private boolean enableStatistics;
    private boolean insertRequireKey = true;

    /**
     * Validation rejects the configuration if the hostname has been set to null.
     */
    @NotNull
    public String getHostname()
    {
        return hostname;
    }

    @Config(AEROSPIKE_HOSTNAME)
    @ConfigDescription("Aerospike hostname")
    public AerospikeClientConfig setHostname(String hostname)
    {
        this.hostname = hostname;
        return this;
    }

    /**
     * Ports below 1 fail validation, while the default 3000 passes.
     */
    @Min(1)
    public int getPort()
    {
        return port;
    }

    @Config(AEROSPIKE_PORT)
    @ConfigDescription("Aerospike port")
    public AerospikeClientConfig setPort(int port)
    {
        this.port = port;
        return this;
    }

    /**
     * Returns the parsed array held in the field, or null when no host list was configured.
     */
    public Host[] getHostList()
    {
        return hostList;
    }

    @Config(AEROSPIKE_HOSTLIST)
    @ConfigDescription("Aerospike hostlist")
    public AerospikeClientConfig setHostList(String hostList)
    {
        // A null string leaves any list parsed earlier in place rather than clearing it.
        if (Objects.nonNull(hostList)) {
            // Hosts written without a port get getPort(): with aerospike.port=4000 applied first,
            // "a,b:3100" yields a:4000 and b:3100, but if the port is applied only later, a gets
            // the default 3000.
            this.hostList = Host.parseHosts(hostList, getPort());
        }
        return this;
    }

    public String getTableDescDir()
    {
        return tableDescDir;
    }

    @Config(AEROSPIKE_TABLE_DESC_DIR)
    @ConfigDescription("Aerospike table description directory")
    public AerospikeClientConfig setTableDescDir(String tableDescDir)
    {
        this.tableDescDir = tableDescDir;
        return this;
    }

    /**
     * At least one split is required, and the default is 16.
     */
    @Min(1)
    public int getSplitNumber()
    {
        return splitNumber;
    }

    @Config(AEROSPIKE_SPLIT_NUMBER)
    @ConfigDescription("Aerospike number of splits")
    public AerospikeClientConfig setSplitNumber(int splitNumber)
    {
        this.splitNumber = splitNumber;
        return this;
    }

    @Min(1)
    public long getCacheTTLMs()
    {
        return cacheTTLMs;
    }

    @Config(AEROSPIKE_CACHE_TTL_MS)
    @ConfigDescription("Aerospike cache TTL in millis")
    public AerospikeClientConfig setCacheTTLMs(int cacheTTLMs)
    {
        this.cacheTTLMs = cacheTTLMs;
        return this;
    }

    public String getDefaultSetName()
    {
        return defaultSetName;
    }

    @Config(AEROSPIKE_DEFAULT_SET_NAME)
    @ConfigDescription("Aerospike default set name")
    public AerospikeClientConfig setDefaultSetName(String defaultSetName)
    {
        this.defaultSetName = defaultSetName;
        return this;
    }

    public boolean getStrictSchemas()
    {
        return this.strictSchemas;
    }

    @Config(AEROSPIKE_STRICT_SCHEMAS)
    @ConfigDescription("Aerospike use strict schemas")
    public AerospikeClientConfig setStrictSchemas(boolean strictSchemas)
    {
        this.strictSchemas = strictSchemas;
        return this;
    }

    public String getRecordKeyName()
    {
        return recordKeyName;
    }

    @Config(AEROSPIKE_RECORD_KEY_NAME)
    @ConfigDescription("Aerospike record key name")
    public AerospikeClientConfig setRecordKeyName(String recordKeyName)
    {
        this.recordKeyName = recordKeyName;
        return this;
    }

    public boolean getRecordKeyHidden()
    {
        return recordKeyHidden;
    }

    @Config(AEROSPIKE_RECORD_KEY_HIDDEN)
    @ConfigDescription("Aerospike record key hidden flag")
    public AerospikeClientConfig setRecordKeyHidden(boolean recordKeyHidden)
    {
        this.recordKeyHidden = recordKeyHidden;
        return this;
    }

    public boolean getEnableStatistics()
    {
        return enableStatistics;
    }

    @Config(AEROSPIKE_ENABLE_STATISTICS)
    @ConfigDescription("Aerospike enable statistics flag")
    public AerospikeClientConfig setEnableStatistics(boolean enableStatistics)
    {
        this.enableStatistics = enableStatistics;
        return this;
    }

    public boolean getInsertRequireKey()
    {
        return insertRequireKey;
    }

    @Config(AEROSPIKE_INSERT_REQUIRE_KEY)
    @ConfigDescription("Aerospike require primary key on insert query")
    public AerospikeClientConfig setInsertRequireKey(boolean insertRequireKey)
    {
        this.insertRequireKey = insertRequireKey;
        return this;
    }
}
