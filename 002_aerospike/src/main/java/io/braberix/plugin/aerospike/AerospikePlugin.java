/*
 * Registers the connector with the engine by exposing a single AerospikeConnectorFactory.
 */
package io.braberix.plugin.aerospike;

import com.google.common.collect.ImmutableList;

import io.braberix.spi.Plugin;
import io.braberix.spi.connector.ConnectorFactory;

public class AerospikePlugin
        implements Plugin {
    @Override
    public Iterable<ConnectorFactory> getConnectorFactories() {
        return ImmutableList.of(new AerospikeConnectorFactory());
    }
}
