// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.connector;

import io.braberix.spi.PrestoException;
import io.braberix.spi.StandardErrorCode;

public class TableNotFoundException
        extends PrestoException
{
    public TableNotFoundException(SchemaTableName tableName)
    {
        super(StandardErrorCode.NOT_FOUND, "Table " + tableName + " not found");
    }
}
