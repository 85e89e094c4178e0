/*
 * Registers, under the one name noop, a connector factory and a group provider factory; both
 * ignore their config and keep no state. Each connector built returns the same metadata object for
 * every transaction.
 */
package io.braberix.plugin.noop;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import io.braberix.spi.Plugin;
import io.braberix.spi.connector.Connector;
import io.braberix.spi.connector.ConnectorContext;
import io.braberix.spi.connector.ConnectorFactory;
import io.braberix.spi.connector.ConnectorMetadata;
import io.braberix.spi.security.GroupProvider;
import io.braberix.spi.security.GroupProviderFactory;

import java.util.Map;

/**
 * A plug-in that offers a connector with no schema and no table, and a group provider that puts
 * no user in any group.
 */
public class NoOpPlugin
        implements Plugin
{
    /**
     * Shared by both factories; NoOpQueryRunner uses this name when it creates the catalog.
     */
    private static final String NAME = "noop";

    @Override
    public Iterable<ConnectorFactory> getConnectorFactories()
    {
        return ImmutableList.of(new ConnectorFactory()
        {
            @Override
            public String getName()
            {
                return NAME;
            }

            @Override
            public Connector create(String catalogName, Map<String, String> config, ConnectorContext context)
            {
                // The lambda implements the metadata's only abstract method and answers every
                // session with an empty list.
                ConnectorMetadata metadata = session -> ImmutableList.of();
                // The connector is a lambda too: every transaction handle gets the one metadata
                // instance built in this call.
                return transaction -> metadata;
            }
        });
    }

    @Override
    public Iterable<GroupProviderFactory> getGroupProviderFactories()
    {
        return ImmutableList.of(new GroupProviderFactory()
        {
            @Override
            public String getName()
            {
                return NAME;
            }

            @Override
            public GroupProvider create(Map<String, String> config)
            {
                // The config is ignored, and every user gets an empty set.
                return user -> ImmutableSet.of();
            }
        });
    }
}
