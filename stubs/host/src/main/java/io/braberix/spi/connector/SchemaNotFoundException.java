// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.connector;

import io.braberix.spi.PrestoException;
import io.braberix.spi.StandardErrorCode;

public class SchemaNotFoundException
        extends PrestoException
{
    public SchemaNotFoundException(String schemaName)
    {
        super(StandardErrorCode.NOT_FOUND, "Schema " + schemaName + " not found");
    }
}
