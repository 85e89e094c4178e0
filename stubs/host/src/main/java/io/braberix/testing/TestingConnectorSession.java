// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.testing;

import io.braberix.spi.PrestoException;
import io.braberix.spi.StandardErrorCode;
import io.braberix.spi.connector.ConnectorSession;
import io.braberix.spi.security.ConnectorIdentity;
import io.braberix.spi.session.PropertyMetadata;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A session of one query on one catalog: the user, a query id and the values of the catalog's
 * session properties, each falling back to the property's default.
 */
public class TestingConnectorSession
        implements ConnectorSession
{
    private static final AtomicLong QUERY_IDS = new AtomicLong();

    private final ConnectorIdentity identity;
    private final String queryId = "query_" + QUERY_IDS.incrementAndGet();
    private final Map<String, PropertyMetadata<?>> properties;
    private final Map<String, Object> values;

    public TestingConnectorSession(String user, List<PropertyMetadata<?>> properties, Map<String, Object> values)
    {
        this.identity = new ConnectorIdentity(user);
        this.properties = properties.stream().collect(Collectors.toMap(PropertyMetadata::getName, Function.identity()));
        this.values = Map.copyOf(values);
    }

    @Override
    public String getQueryId()
    {
        return queryId;
    }

    @Override
    public ConnectorIdentity getIdentity()
    {
        return identity;
    }

    @Override
    public <T> T getProperty(String name, Class<T> type)
    {
        PropertyMetadata<?> property = properties.get(name);
        if (property == null) {
            throw new PrestoException(StandardErrorCode.INVALID_SESSION_PROPERTY, "Unknown session property " + name);
        }
        return type.cast(values.containsKey(name) ? values.get(name) : property.getDefaultValue());
    }
}
