/*
 * Carries the target table name and the ordered column list for a write. The annotated constructor
 * and getters let the handle be serialized to JSON and rebuilt from it.
 */
package io.braberix.plugin.aerospike;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import io.braberix.spi.connector.ConnectorOutputTableHandle;
import io.braberix.spi.connector.SchemaTableName;

import java.util.List;
import java.util.Objects;

public class AerospikeOutputTableHandle
        implements ConnectorOutputTableHandle {
    private final SchemaTableName schemaTableName;
    private final List<AerospikeColumnHandle> columns;

    @JsonCreator
    public AerospikeOutputTableHandle(@JsonProperty("schemaTableName") SchemaTableName schemaTableName,
            @JsonProperty("columns") List<AerospikeColumnHandle> columns) {
        this.schemaTableName = Objects.requireNonNull(schemaTableName, "schemaTableName is null");
        // Copies into an immutable list, so later changes to the caller's list do not reach the
        // handle; a null element makes the copy throw.
        this.columns = ImmutableList.copyOf(Objects.requireNonNull(columns, "columns is null"));
    }

    @JsonProperty
    public SchemaTableName getSchemaTableName() {
        return schemaTableName;
    }

    @JsonProperty
    public List<AerospikeColumnHandle> getColumns() {
        return columns;
    }
}
