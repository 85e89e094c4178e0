package io.braberix.plugin.aerospike;

import com.aerospike.client.Key;

import io.braberix.spi.connector.ConnectorSplit;

import java.util.List;
import java.util.Optional;

/**
 * A run of partitions to scan, or the records of the given primary keys when there are any.
 */
public class AerospikeSplit
        implements ConnectorSplit {
    private final SplitRange splitRange;
    private final List<Key> primaryKeys;

    public AerospikeSplit(SplitRange splitRange, List<Key> primaryKeys) {
        this.splitRange = splitRange;
        this.primaryKeys = primaryKeys;
    }

    public SplitRange getSplitRange() {
        return splitRange;
    }

    public List<Key> getPrimaryKeys() {
        return primaryKeys;
    }

    /**
     * Partitions begin to begin + count - 1; with a sub-partition, only that section of them.
     */
    public static class SplitRange {
        private final int begin;
        private final int count;
        private final Optional<SubPartition> sub;

        public SplitRange(int begin, int count, Optional<SubPartition> sub) {
            this.begin = begin;
            this.count = count;
            this.sub = sub;
        }

        public int getBegin() {
            return begin;
        }

        public int getCount() {
            return count;
        }

        public Optional<SubPartition> getSub() {
            return sub;
        }

        @Override
        public String toString() {
            return begin + "+" + count + sub.map(s -> " section " + s.getSection() + "/" + s.getTotal()).orElse("");
        }
    }

    /**
     * The records of a partition whose digest modulo total equals section.
     */
    public static class SubPartition {
        private final int section;
        private final int total;

        public SubPartition(int section, int total) {
            this.section = section;
            this.total = total;
        }

        public int getSection() {
            return section;
        }

        public int getTotal() {
            return total;
        }
    }
}
