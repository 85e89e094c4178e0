/*
 * Checks that NoOpPlugin offers one connector factory and one group provider factory, and that
 * each can be created from an empty configuration map without throwing.
 */
package io.braberix.plugin.noop;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import io.braberix.spi.Plugin;
import io.braberix.spi.connector.ConnectorFactory;
import io.braberix.spi.security.GroupProviderFactory;
import io.braberix.testing.TestingConnectorContext;

import org.testng.annotations.Test;

public class TestNoOpPlugin
{
    @Test
    public void testCreateConnector()
    {
        Plugin plugin = new NoOpPlugin();
        // getOnlyElement throws unless exactly one factory is returned, so this line also checks
        // the count.
        ConnectorFactory factory = Iterables.getOnlyElement(plugin.getConnectorFactories());
        // There is no assertion on the returned connector, so the test passes as long as creation
        // does not throw.
        factory.create("noop", ImmutableMap.of(), new TestingConnectorContext());
    }

    @Test
    public void testCreateGroupProvider()
    {
        Plugin plugin = new NoOpPlugin();
        GroupProviderFactory factory = Iterables.getOnlyElement(plugin.getGroupProviderFactories());
        factory.create(ImmutableMap.of());
    }
}
