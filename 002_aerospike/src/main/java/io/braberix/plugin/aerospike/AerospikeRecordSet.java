/*
 * Holds one split's read inputs and hands them to a new AerospikeRecordCursor on each cursor()
 * call. Column types are derived once, in handle order, so getColumnTypes lines up with the
 * cursor's field indexes.
 */
package io.braberix.plugin.aerospike;

import io.airlift.log.Logger;
import io.braberix.spi.connector.ConnectorSession;
import io.braberix.spi.connector.RecordCursor;
import io.braberix.spi.connector.RecordSet;
import io.braberix.spi.type.Type;

import java.util.List;
import java.util.stream.Collectors;

public class AerospikeRecordSet
        implements RecordSet {
    private static final Logger log = Logger.get(AerospikeRecordSet.class);
    private final AerospikeSession session;
    private final ConnectorSession connectorSession;
    private final AerospikeSplit split;
    private final List<AerospikeColumnHandle> columnHandles;
    private final List<Type> columnTypes;
    private final AerospikeTableHandle tableHandle;

    public AerospikeRecordSet(AerospikeSession session, ConnectorSession connectorSession, AerospikeSplit split,
            List<AerospikeColumnHandle> columnHandles, AerospikeTableHandle tableHandle) {
        this.session = session;
        this.connectorSession = connectorSession;
        this.split = split;

        this.columnHandles = columnHandles;

        // Type i is the type of column handle i.
        this.columnTypes = columnHandles.stream().map(AerospikeColumnHandle::getType).collect(Collectors.toList());
        this.tableHandle = tableHandle;
    }

    @Override
    public List<Type> getColumnTypes() {
        return columnTypes;
    }

    @Override
    public RecordCursor cursor() {
        // Each call builds a fresh cursor, and its constructor starts that cursor's own batch or
        // scan read.
        return new AerospikeRecordCursor(this.session, connectorSession, this.split, this.columnHandles, this.tableHandle);
    }
}
