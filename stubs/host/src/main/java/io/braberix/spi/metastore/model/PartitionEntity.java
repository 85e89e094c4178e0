// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.metastore.model;

import java.util.Map;

/**
 * A partition named in a statement: its partition column values (parameters) and the statement's
 * options such as LOCATION, IFEXISTS and IFNOTEXISTS (properties).
 */
public class PartitionEntity
{
    private final Map<String, Object> parameters;
    private final Map<String, Object> properties;

    public PartitionEntity(Map<String, Object> parameters, Map<String, Object> properties)
    {
        this.parameters = parameters;
        this.properties = properties;
    }

    public Map<String, Object> getParameters()
    {
        return parameters;
    }

    public Map<String, Object> getProperties()
    {
        return properties;
    }
}
