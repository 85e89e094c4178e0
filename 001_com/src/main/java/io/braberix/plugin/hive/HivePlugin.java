package io.braberix.plugin.hive;

import com.google.common.collect.ImmutableList;

import io.braberix.spi.Plugin;
import io.braberix.spi.connector.ConnectorFactory;

/**
 * Entry point that registers the Hive connector factory.
 */
public class HivePlugin
        implements Plugin
{
    @Override
    public Iterable<ConnectorFactory> getConnectorFactories()
    {
        return ImmutableList.of(new HiveConnectorFactory());
    }
}
