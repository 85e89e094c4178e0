package io.braberix.plugin.aerospike;

/**
 * The catalog name the connector was created under.
 */
public class AerospikeConnectorId {
    private final String id;

    public AerospikeConnectorId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
