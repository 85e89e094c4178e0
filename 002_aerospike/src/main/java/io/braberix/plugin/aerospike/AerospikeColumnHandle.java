package io.braberix.plugin.aerospike;

import io.braberix.spi.connector.ColumnHandle;
import io.braberix.spi.type.Type;

/**
 * A bin of a set, or the record key under the configured record key name.
 */
public class AerospikeColumnHandle
        implements ColumnHandle {
    private final String name;
    private final Type type;

    public AerospikeColumnHandle(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }
}
