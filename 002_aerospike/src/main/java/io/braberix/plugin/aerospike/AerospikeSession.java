/*
 * Wraps the Aerospike Java client for the connector. Metadata comes from info requests to the
 * first node, reads go through partition scans or batch gets, and writes go through single-record
 * puts. The constructor builds a ClientPolicy from the configured values and connects the catalog
 * client. It then picks a PolicyFilter from the server build, and that filter later puts a split's
 * and handle's server-side filter onto each scan or batch policy. Clients for other credentials
 * are created lazily from a copy of that policy and cached until close.
 */
package io.braberix.plugin.aerospike;

import com.aerospike.client.AerospikeClient;
import com.aerospike.client.Bin;
import com.aerospike.client.Host;
import com.aerospike.client.Info;
import com.aerospike.client.Key;
import com.aerospike.client.Record;
import com.aerospike.client.Value;
import com.aerospike.client.policy.AuthMode;
import com.aerospike.client.policy.BatchPolicy;
import com.aerospike.client.policy.ClientPolicy;
import com.aerospike.client.policy.ScanPolicy;
import com.aerospike.client.policy.WritePolicy;
import com.aerospike.client.query.KeyRecord;
import com.aerospike.client.query.PartitionFilter;

import io.airlift.log.Logger;
import io.braberix.plugin.aerospike.config.AerospikeClientConfig;
import io.braberix.plugin.aerospike.config.AerospikeClientPolicyConfig;
import io.braberix.plugin.aerospike.filter.PolicyFilter;
import io.braberix.plugin.aerospike.filter.PolicyFilterFactory;
import io.braberix.plugin.aerospike.session.AuthDetails;
import io.braberix.spi.PrestoException;
import io.braberix.spi.StandardErrorCode;
import io.braberix.spi.connector.SchemaTableName;
import io.braberix.spi.type.BigintType;
import io.braberix.spi.type.BooleanType;
import io.braberix.spi.type.DoubleType;
import io.braberix.spi.type.Type;
import io.braberix.spi.type.VarbinaryType;
import io.braberix.spi.type.VarcharType;
import io.braberix.type.JsonType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

/**
 * Owns the Aerospike clients: the catalog's, and one for each set of session credentials. Every
 * put, scan and batch runs on the client of the query's auth details.
 */
public class AerospikeSession {
    private static final Logger log = Logger.get(AerospikeSession.class);
    private static final int SAMPLE_SIZE = 100;

    final AerospikeClientConfig config;
    private final ClientPolicy clientPolicy;
    private final Host[] hosts;
    private final AerospikeClient client;
    /**
     * Keyed by AuthDetails, so its equals and hashCode decide when a cached client is reused.
     * ConcurrentHashMap.computeIfAbsent creates at most one client per key even when queries
     * arrive together.
     */
    private final Map<AuthDetails, AerospikeClient> sessionClients = new ConcurrentHashMap<>();
    private final AerospikeScanPolicyBuilder scanPolicyBuilder;
    private final PolicyFilter policyFilter;

    @Inject
    public AerospikeSession(AerospikeClientConfig config, AerospikeClientPolicyConfig policyConfig,
            AerospikeScanPolicyBuilder scanPolicyBuilder) {
        this.config = config;
        this.scanPolicyBuilder = scanPolicyBuilder;
        this.clientPolicy = new ClientPolicy();
        // Only the configured values replace the client's defaults.
        clientPolicy.user = policyConfig.getUsername();
        clientPolicy.password = policyConfig.getPassword();
        clientPolicy.clusterName = policyConfig.getClusterName();
        Optional.ofNullable(policyConfig.getAuthMode())
                .ifPresent(v -> clientPolicy.authMode = AuthMode.valueOf(v.toUpperCase(Locale.ENGLISH)));
        Optional.ofNullable(policyConfig.getConnPoolsPerNode()).ifPresent(v -> clientPolicy.connPoolsPerNode = v);
        Optional.ofNullable(policyConfig.getMaxConnsPerNode()).ifPresent(v -> clientPolicy.maxConnsPerNode = v);
        Optional.ofNullable(policyConfig.getMaxSocketIdle()).ifPresent(v -> clientPolicy.maxSocketIdle = v);
        Optional.ofNullable(policyConfig.getTendInterval()).ifPresent(v -> clientPolicy.tendInterval = v);
        Optional.ofNullable(policyConfig.getTimeout()).ifPresent(v -> clientPolicy.timeout = v);
        Optional.ofNullable(policyConfig.getFailIfNotConnected()).ifPresent(v -> clientPolicy.failIfNotConnected = v);
        Optional.ofNullable(policyConfig.getSharedThreadPool()).ifPresent(v -> clientPolicy.sharedThreadPool = v);
        Optional.ofNullable(policyConfig.getUseServicesAlternate())
                .ifPresent(v -> clientPolicy.useServicesAlternate = v);
        // An explicit host list takes precedence; otherwise a single host is built from hostname
        // and port. The array is kept so that session clients reach the same cluster.
        this.hosts = config.getHostList() != null ? config.getHostList()
                : new Host[] {new Host(config.getHostname(), config.getPort())};
        this.client = new AerospikeClient(clientPolicy, hosts);
        // Asked right after connecting, so the catalog client must already see at least one node.
        // The build string selects the PolicyFilter implementation.
        String build = info("build");
        log.info("Aerospike server build " + build);
        this.policyFilter = PolicyFilterFactory.create(build);
    }

    /**
     * Maps a bin value as the client returns it to the engine type that holds it.
     */
    public static Type getBinType(Object binValue) {
        // Integer bins come back from the client as Long. For example, a bin holding 5 maps to
        // BIGINT, a map or list maps to JSON, and anything else, including a String or null, maps
        // to VARCHAR.
        if (binValue instanceof Long) {
            return BigintType.BIGINT;
        }
        if (binValue instanceof Double) {
            return DoubleType.DOUBLE;
        }
        if (binValue instanceof Boolean) {
            return BooleanType.BOOLEAN;
        }
        if (binValue instanceof byte[]) {
            return VarbinaryType.VARBINARY;
        }
        if (binValue instanceof Map || binValue instanceof List) {
            return JsonType.JSON;
        }
        return VarcharType.VARCHAR;
    }

    public List<String> getNamespaces() {
        // The reply is separated by semicolons, and empty pieces such as one left by a trailing
        // separator are dropped; "test;bar" gives [test, bar].
        return Arrays.stream(info("namespaces").split(";")).filter(ns -> !ns.isEmpty()).collect(Collectors.toList());
    }

    /**
     * The sets of a namespace with their record counts, from "ns=..:set=..:objects=..:..;" entries.
     */
    public Map<String, Long> getSets(String namespace) {
        // The TreeMap sorts sets by name, so the listing order is stable.
        Map<String, Long> sets = new TreeMap<>();
        for (String entry : info("sets/" + namespace).split(";")) {
            // Each field is split at its first '=' only, and fields without '=' are dropped. For
            // example, "ns=test:set=users:objects=42" gives users mapped to 42, and a set entry
            // without an objects field counts as 0.
            Map<String, String> fields = Arrays.stream(entry.split(":")).map(field -> field.split("=", 2))
                    .filter(field -> field.length == 2).collect(Collectors.toMap(field -> field[0], field -> field[1]));
            if (fields.containsKey("set")) {
                sets.put(fields.get("set"), Long.parseLong(fields.getOrDefault("objects", "0")));
            }
        }
        return sets;
    }

    /**
     * The first records of a table, from which its columns are found when no description exists.
     */
    public List<KeyRecord> sampleRecords(SchemaTableName table) {
        ScanPolicy policy = scanPolicyBuilder.getPolicy();
        // Sampling always runs on the catalog client, whatever the querying user.
        policy.maxRecords = SAMPLE_SIZE;
        return scan(client, policy, PartitionFilter.all(), table);
    }

    public List<KeyRecord> scanPartition(AuthDetails authDetails, AerospikeSplit split, AerospikeTableHandle table) {
        ScanPolicy policy = scanPolicyBuilder.getPolicy();
        // The filter is set on the policy before the scan, so the server applies the pushed-down
        // bin domains.
        policyFilter.setFilter(policy, split, table);
        AerospikeSplit.SplitRange range = split.getSplitRange();
        // Only the split's partitions are scanned, count of them starting at begin; for example,
        // begin 1024 and count 1024 covers partitions 1024 through 2047.
        return scan(clientFor(authDetails), policy, PartitionFilter.range(range.getBegin(), range.getCount()),
                table.getSchemaTableName());
    }

    /**
     * One entry per key of the split, in key order; a missing or filtered-out record has a null
     * record.
     */
    public List<KeyRecord> getBatch(AuthDetails authDetails, AerospikeSplit split, AerospikeTableHandle table) {
        BatchPolicy policy = new BatchPolicy();
        policyFilter.setFilter(policy, split, table);
        Key[] keys = split.getPrimaryKeys().toArray(new Key[0]);
        // The returned array is aligned with keys by index, which lets the zip below pair each key
        // with its own record.
        Record[] records = clientFor(authDetails).get(policy, keys);
        return IntStream.range(0, keys.length).mapToObj(i -> new KeyRecord(keys[i], records[i]))
                .collect(Collectors.toList());
    }

    /**
     * Writes one record, sending the key along so that it can be read back. Without a key (no key
     * column, or a null key) the put fails when aerospike.insert-require-key is set, and gets a
     * random key otherwise.
     */
    public void put(AuthDetails authDetails, SchemaTableName table, Value key, Bin... bins) {
        // Value.NULL is checked by identity, alongside a missing key column.
        if (key == null || key == Value.NULL) {
            if (config.getInsertRequireKey()) {
                throw new PrestoException(StandardErrorCode.GENERIC_USER_ERROR,
                        "Record key column " + config.getRecordKeyName() + " is missing or null");
            }
            // Each such put gets a fresh UUID key, so inserting the same row twice creates two
            // records.
            key = Value.get(UUID.randomUUID().toString());
        }
        WritePolicy policy = new WritePolicy();
        policy.sendKey = true;
        // For the default set the set name is null, so the record is written without a set.
        clientFor(authDetails).put(policy, new Key(table.getSchemaName(), getSetName(table), key), bins);
    }

    /**
     * The set of a table; null for the default set, which holds the records without a set.
     */
    String getSetName(SchemaTableName table) {
        // For example, a table named exactly like the configured default set maps to null, and any
        // other name is used as the set name.
        return table.getTableName().equals(config.getDefaultSetName()) ? null : table.getTableName();
    }

    private List<KeyRecord> scan(AerospikeClient client, ScanPolicy policy, PartitionFilter partitions,
            SchemaTableName table) {
        String set = getSetName(table);
        // The scan callback can run on several client threads at once, so additions are
        // synchronized.
        List<KeyRecord> records = Collections.synchronizedList(new ArrayList<>());
        // A scan without a set returns every record of the namespace: the default set keeps those
        // without one.
        client.scanPartitions(policy, partitions, table.getSchemaName(), set, (key, record) -> {
            // Scanning a named set keeps every record. For the default set, only records whose key
            // has no set name are kept.
            if (set != null || key.setName == null) {
                records.add(new KeyRecord(key, record));
            }
        });
        return records;
    }

    private AerospikeClient clientFor(AuthDetails authDetails) {
        // Auth details without a user fall back to the catalog client and its configured
        // credentials.
        if (authDetails.user() == null) {
            return client;
        }
        return sessionClients.computeIfAbsent(authDetails, auth -> {
            // The copy keeps the catalog's timeouts, pool sizes and other settings; only the user
            // and password differ.
            ClientPolicy policy = new ClientPolicy(clientPolicy);
            policy.user = auth.user();
            policy.password = auth.password();
            return new AerospikeClient(policy, hosts);
        });
    }

    private String info(String command) {
        // Always asks the first node in the client's node array; an empty array makes the indexing
        // throw ArrayIndexOutOfBoundsException.
        return Info.request(client.getNodes()[0], command);
    }

    @PreDestroy
    public void close() {
        client.close();
        // Every cached per-credential client is closed as well.
        sessionClients.values().forEach(AerospikeClient::close);
    }
}
