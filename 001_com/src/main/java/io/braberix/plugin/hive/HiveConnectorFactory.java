/*
 * Builds the connector through a Guice injector bootstrapped from HiveModule and the engine's type
 * manager.
 */
package io.braberix.plugin.hive;

import com.google.inject.Injector;

import io.airlift.bootstrap.Bootstrap;
import io.braberix.spi.connector.Connector;
import io.braberix.spi.connector.ConnectorContext;
import io.braberix.spi.connector.ConnectorFactory;

import java.util.Map;

/**
 * Creates a Hive connector from the catalog's properties; every property must be known.
 */
public class HiveConnectorFactory
        implements ConnectorFactory
{
    @Override
    public String getName()
    {
        return "hive";
    }

    @Override
    public Connector create(String catalogName, Map<String, String> config, ConnectorContext context)
    {
        // strictConfig turns unused properties into errors, the catalog's map is the configuration
        // that must be supplied, and logging setup is left to the host.
        Injector injector = new Bootstrap(new HiveModule(context.getTypeManager()))
                .doNotInitializeLogging()
                .strictConfig()
                .setRequiredConfigurationProperties(config)
                .initialize();
        return injector.getInstance(HiveConnector.class);
    }
}
