package io.braberix.plugin.aerospike;

import io.braberix.spi.connector.ColumnHandle;
import io.braberix.spi.connector.ConnectorTableHandle;
import io.braberix.spi.connector.SchemaTableName;
import io.braberix.spi.predicate.TupleDomain;

import java.util.List;

/**
 * A set of a namespace, with the bin constraint that the server applies and the record keys that
 * the constraint fixes (empty when it fixes none).
 */
public class AerospikeTableHandle
        implements ConnectorTableHandle {
    private final SchemaTableName schemaTableName;
    private final TupleDomain<ColumnHandle> constraint;
    private final List<Object> primaryKeys;

    public AerospikeTableHandle(SchemaTableName schemaTableName, TupleDomain<ColumnHandle> constraint,
            List<Object> primaryKeys) {
        this.schemaTableName = schemaTableName;
        this.constraint = constraint;
        this.primaryKeys = primaryKeys;
    }

    public SchemaTableName getSchemaTableName() {
        return schemaTableName;
    }

    public TupleDomain<ColumnHandle> getConstraint() {
        return constraint;
    }

    public List<Object> getPrimaryKeys() {
        return primaryKeys;
    }
}
