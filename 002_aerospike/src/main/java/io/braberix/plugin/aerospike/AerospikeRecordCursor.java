/*
 * Reads the records of one split and exposes each record as a row of fields indexed by column
 * position. If the split carries primary keys, the cursor uses a batch lookup; otherwise it scans
 * the split's partitions. advanceNextPosition skips keys that have no record, then fills a fresh
 * field list from the record's bins and user key. BinQualifier decides which values are accepted,
 * and the typed getters parse the stored values. Field reads are valid only after
 * advanceNextPosition has returned true.
 */
package io.braberix.plugin.aerospike;

import com.aerospike.client.Value;
import com.aerospike.client.query.KeyRecord;
import com.aerospike.client.util.Packer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import io.airlift.log.Logger;
import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.braberix.plugin.aerospike.config.AerospikeClientConfig;
import io.braberix.plugin.aerospike.session.AerospikeSessionProperties;
import io.braberix.spi.connector.ConnectorSession;
import io.braberix.spi.connector.RecordCursor;
import io.braberix.spi.type.BigintType;
import io.braberix.spi.type.BooleanType;
import io.braberix.spi.type.DoubleType;
import io.braberix.spi.type.IntegerType;
import io.braberix.spi.type.TinyintType;
import io.braberix.spi.type.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.msgpack.jackson.dataformat.MessagePackFactory;

public class AerospikeRecordCursor
        implements RecordCursor {
    private static final Logger log = Logger.get(AerospikeRecordCursor.class);
    private final AerospikeSplit split;
    private final ConnectorSession connectorSession;
    private final List<AerospikeColumnHandle> columnHandles;
    /**
     * Maps a column name to its field position. If two columns share a name, the last index wins.
     */
    private final Map<String, Integer> binIndex;
    private final AerospikeTableHandle tableHandle;

    /**
     * Running total of the estimated bin sizes of every record returned so far.
     */
    private long totalBytes;
    private List<Object> fields;
    private final Iterator<KeyRecord> records;

    private final BinQualifier binQualifier;
    private final AerospikeClientConfig config;

    public AerospikeRecordCursor(AerospikeSession session, ConnectorSession connectorSession,
            AerospikeSplit split,
            List<AerospikeColumnHandle> columnHandles,
            AerospikeTableHandle tableHandle) {
        this.connectorSession = connectorSession;
        this.split = split;
        log.debug("Split Partitions: " + this.split.getSplitRange());
        this.columnHandles = columnHandles;
        this.tableHandle = tableHandle;

        this.binIndex = new HashMap<>();
        for (int i = 0; i < columnHandles.size(); i++) {
            this.binIndex.put(columnHandles.get(i).getName(), i);
        }

        // With strict schemas, a bin counts only if its value's type matches its column's type,
        // with integer kinds treated as one group. Otherwise any value under a known column name
        // is accepted and may later fail parsing in a typed getter.
        if (session.config.getStrictSchemas()) {
            this.binQualifier = (binName, value) -> this.binIndex.containsKey(binName)
                    && relatedTypes(AerospikeSession.getBinType(value), this.getType(this.binIndex.get(binName)));
        }
        else {
            this.binQualifier = (binName, value) -> this.binIndex.containsKey(binName);
        }

        this.config = session.config;
        // Runs last in the constructor, after config and binQualifier are set.
        this.records = readRecords(session);
    }

    private Iterator<KeyRecord> readRecords(AerospikeSession session) {
        // An empty key list means the split covers partitions rather than specific keys.
        if (!this.split.getPrimaryKeys().isEmpty()) {
            return session.getBatch(AerospikeSessionProperties.getAuthDetails(this.connectorSession), this.split,
                    this.tableHandle).iterator();
        }
        return session.scanPartition(AerospikeSessionProperties.getAuthDetails(this.connectorSession), this.split,
                this.tableHandle).iterator();
    }

    @Override
    public long getCompletedBytes() {
        return this.totalBytes;
    }

    @Override
    public long getReadTimeNanos() {
        return 0;
    }

    @Override
    public Type getType(int field) {
        Preconditions.checkArgument(field < this.columnHandles.size(), "Invalid field index");
        return this.columnHandles.get(field).getType();
    }

    @Override
    public boolean advanceNextPosition() {
        if (!this.records.hasNext()) {
            log.info("No more records for iterator, partitions: " + this.split.getSplitRange());
            return false;
        }
        KeyRecord record = this.records.next();
        // Keys with no record are skipped.
        while (record.record == null) {
            log.info("Record was not found");
            if (!this.records.hasNext()) {
                return false;
            }
            record = this.records.next();
        }

        // A fresh list of nulls, so columns absent from this record read as null instead of the
        // previous row's values.
        this.fields = new ArrayList<>(Collections.nCopies(this.columnHandles.size(), null));

        for (final Map.Entry<String, Object> entry : record.record.bins.entrySet()) {
            setBinIfValid(entry.getKey(), entry.getValue());
        }
        // When the key carries no user key, the value is null and the record-key column stays
        // null.
        final Object recordKey = Objects.nonNull(record.key.userKey) ? record.key.userKey.getObject() : null;
        // Set after the bins, so the key value overrides a bin with the same name as the record
        // key.
        setBinIfValid(this.config.getRecordKeyName(), recordKey);
        // Only bin values are counted; the key is not included in the size.
        this.totalBytes += record.record.bins.values().stream()
                .map(Value::get).map(Value::estimateSize).mapToInt(Integer::intValue).sum();
        return true;
    }

    private void setBinIfValid(String binName, Object value) {
        if (Objects.nonNull(value) && binQualifier.isValidBin(binName, value)) {
            fields.set(this.binIndex.get(binName), value);
        }
    }

    private boolean relatedTypes(Type t1, Type t2) {
        // For example, an INTEGER value under a BIGINT column is accepted because both are integer
        // kinds, but SMALLINT is not in that group and must match by type id.
        return t1.getTypeId().equals(t2.getTypeId()) || (isInteger(t1) && isInteger(t2));
    }

    private boolean isInteger(Type t) {
        return t.equals(IntegerType.INTEGER) || t.equals(BigintType.BIGINT) || t.equals(TinyintType.TINYINT);
    }

    @Override
    public boolean getBoolean(int field) {
        // Rejects the call with IllegalArgumentException when the column is not BOOLEAN.
        checkFieldType(field, ImmutableSet.of(BooleanType.BOOLEAN));
        // The sink writes a bool bin, which reads back as a Boolean. Other values are parsed from
        // toString, so any value other than a case-insensitive "true" reads as false.
        return Boolean.parseBoolean(getFieldValue(field).toString());
    }

    @Override
    public long getLong(int field) {
        checkFieldType(field, ImmutableSet.of(BigintType.BIGINT, IntegerType.INTEGER, TinyintType.TINYINT));
        // Parses the value's string form, so a Long bin gives its digits, while a value like 1.5
        // throws NumberFormatException.
        return Long.parseLong(getFieldValue(field).toString());
    }

    @Override
    public double getDouble(int field) {
        checkFieldType(field, ImmutableSet.of(DoubleType.DOUBLE));
        // Parses the string form the same way, so an integer bin such as 3 reads as 3.0.
        return Double.parseDouble(getFieldValue(field).toString());
    }

    @Override
    public Slice getSlice(int field) {
        // Unlike the other getters, this one does not check the column type.
        String fieldStr = null;
        Object obj = getFieldValue(field);
        // A Value is packed to MessagePack bytes and read back as a tree to produce JSON text. If
        // that fails, the error is logged and the string form is used instead.
        if (obj instanceof Value) {
            Packer packer = new Packer();
            ((Value) obj).pack(packer);
            try {
                ObjectMapper mapper = new ObjectMapper(new MessagePackFactory());
                JsonNode jsonNode = mapper.readTree(packer.toByteArray());
                fieldStr = jsonNode.toString();
            }
            catch (Exception e) {
                log.error(String.format("Failed to parse %s", obj.getClass().getSimpleName()), e);
            }
        }
        else if (obj instanceof Map || obj instanceof List) {
            try {
                fieldStr = new ObjectMapper().writeValueAsString(obj);
            }
            catch (JsonProcessingException e) {
                log.error(String.format("Failed to parse %s", obj.getClass().getSimpleName()), e);
            }
        }
        if (fieldStr != null) {
            return Slices.utf8Slice(fieldStr);
        }

        // Strings and all other values use toString, as does a Value or collection whose
        // conversion failed.
        return Slices.utf8Slice(obj.toString());
    }

    @Override
    public Object getObject(int field) {
        return getFieldValue(field);
    }

    private Object getFieldValue(int field) {
        Preconditions.checkArgument(field < this.columnHandles.size(), "Invalid field index");
        // Throws IllegalStateException before the first advance, because no field list exists yet.
        Preconditions.checkState(this.fields != null, "Cursor has not been advanced yet");

        return this.fields.get(field);
    }

    private void checkFieldType(int field, Set<Type> expectedTypes) {
        // Throws IllegalArgumentException naming the field and its actual type.
        Preconditions.checkArgument(expectedTypes.contains(this.getType(field)), "Field %s has unexpected type %s",
                field, this.getType(field));
    }

    @Override
    public boolean isNull(int field) {
        return getFieldValue(field) == null;
    }

    @Override
    public void close() {
    }

    @FunctionalInterface
    private interface BinQualifier {
        /**
         * Decides whether a bin name and value may fill a field; the constructor picks the strict
         * or loose form once.
         */
        boolean isValidBin(String binName, Object value);
    }
}
