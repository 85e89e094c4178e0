/*
 * Builds each connector in its own injector from AerospikeModule, using the catalog name and the
 * engine's type manager. The catalog properties are bound as the required configuration.
 */
package io.braberix.plugin.aerospike;

import com.google.inject.Injector;

import io.airlift.bootstrap.Bootstrap;
import io.braberix.spi.connector.Connector;
import io.braberix.spi.connector.ConnectorContext;
import io.braberix.spi.connector.ConnectorFactory;

import java.util.Map;

/**
 * Creates a connector from the catalog's aerospike.* properties; every property must be known.
 */
public class AerospikeConnectorFactory
        implements ConnectorFactory {
    @Override
    public String getName() {
        return "aerospike";
    }

    @Override
    public Connector create(String catalogName, Map<String, String> config, ConnectorContext context) {
        Injector injector = new Bootstrap(new AerospikeModule(catalogName, context.getTypeManager()))
                .doNotInitializeLogging()
                .strictConfig()
                .setRequiredConfigurationProperties(config)
                .initialize();
        return injector.getInstance(AerospikeConnector.class);
    }
}
