package io.braberix.plugin.aerospike;

import io.braberix.spi.connector.ConnectorInsertTableHandle;
import io.braberix.spi.connector.SchemaTableName;

import java.util.List;

/**
 * Handle for an insert into an existing table; the columns are in the order of the page channels.
 */
public class AerospikeInsertTableHandle
        implements ConnectorInsertTableHandle {
    private final SchemaTableName schemaTableName;
    private final List<AerospikeColumnHandle> columns;

    public AerospikeInsertTableHandle(SchemaTableName schemaTableName, List<AerospikeColumnHandle> columns) {
        this.schemaTableName = schemaTableName;
        this.columns = columns;
    }

    public SchemaTableName getSchemaTableName() {
        return schemaTableName;
    }

    public List<AerospikeColumnHandle> getColumns() {
        return columns;
    }
}
