/*
 * Turns a table handle into read splits, all built at once and returned in one FixedSplitSource.
 * If the handle carries record keys, a single split holds those keys as Aerospike Keys. Otherwise
 * the aerospike.split-number setting, read on every call, picks one of two layouts. Up to 4096
 * splits are contiguous runs of partitions; above that, each partition becomes one split or
 * several digest-modulo sections of itself.
 */
package io.braberix.plugin.aerospike;

import com.aerospike.client.Key;
import com.aerospike.client.Value;

import io.braberix.plugin.aerospike.config.AerospikeClientConfig;
import io.braberix.spi.connector.ConnectorSession;
import io.braberix.spi.connector.ConnectorSplitManager;
import io.braberix.spi.connector.ConnectorSplitSource;
import io.braberix.spi.connector.ConnectorTableHandle;
import io.braberix.spi.connector.ConnectorTransactionHandle;
import io.braberix.spi.connector.FixedSplitSource;
import io.braberix.spi.connector.SchemaTableName;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * Cuts the 4096 partitions into aerospike.split-number splits: runs of partitions, or, for more
 * splits than partitions, sections of each partition by digest modulo. A table whose record keys
 * are fixed gets one split with those keys.
 */
public class AerospikeSplitManager
        implements ConnectorSplitManager {
    /**
     * Size of the partition space; it divides the runs, and the key split claims all of it as its
     * range.
     */
    private static final int PARTITIONS = 4096;

    private final AerospikeSession session;
    private final AerospikeClientConfig config;

    @Inject
    public AerospikeSplitManager(AerospikeSession session, AerospikeClientConfig config) {
        this.session = session;
        this.config = config;
    }

    @Override
    public ConnectorSplitSource getSplits(ConnectorTransactionHandle transaction, ConnectorSession connectorSession,
            ConnectorTableHandle table) {
        // The handle must come from this connector's metadata; any other handle type fails the
        // cast with ClassCastException.
        AerospikeTableHandle handle = (AerospikeTableHandle) table;
        SchemaTableName name = handle.getSchemaTableName();
        List<AerospikeSplit> splits = new ArrayList<>();
        if (!handle.getPrimaryKeys().isEmpty()) {
            // Keys use the schema as namespace, the set name the session derives for the table,
            // and Value.get of each key object.
            List<Key> keys = handle.getPrimaryKeys().stream()
                    .map(key -> new Key(name.getSchemaName(), session.getSetName(name), Value.get(key)))
                    .collect(Collectors.toList());
            splits.add(new AerospikeSplit(new AerospikeSplit.SplitRange(0, PARTITIONS, Optional.empty()), keys));
        }
        else if (config.getSplitNumber() <= PARTITIONS) {
            // A zero or negative setting also lands here and yields no splits. With 3: 0+1365,
            // 1365+1365, 2730+1366.
            int count = config.getSplitNumber();
            for (int i = 0; i < count; i++) {
                // Each run ends where the next begins, so the runs cover every partition once and
                // spread the remainder. Products stay below 4096 * 4096.
                int begin = i * PARTITIONS / count;
                splits.add(split(begin, (i + 1) * PARTITIONS / count - begin, Optional.empty()));
            }
        }
        else {
            // The first (split number % 4096) partitions get one section more than the others.
            for (int partition = 0; partition < PARTITIONS; partition++) {
                // For 4098: 4098 / 4096 = 1 and 4098 % 4096 = 2, so partitions 0 and 1 get two
                // sections and the other 4094 get one, 4098 splits in all.
                int total = config.getSplitNumber() / PARTITIONS + (partition < config.getSplitNumber() % PARTITIONS ? 1 : 0);
                for (int section = 0; section < total; section++) {
                    // A lone section carries no SubPartition, so that split scans the whole
                    // partition.
                    splits.add(split(partition, 1,
                            total > 1 ? Optional.of(new AerospikeSplit.SubPartition(section, total)) : Optional.empty()));
                }
            }
        }
        return new FixedSplitSource(splits);
    }

    /**
     * Scan splits carry an empty key list, which is what separates them from the key split.
     */
    private static AerospikeSplit split(int begin, int count, Optional<AerospikeSplit.SubPartition> sub) {
        return new AerospikeSplit(new AerospikeSplit.SplitRange(begin, count, sub), List.of());
    }
}
