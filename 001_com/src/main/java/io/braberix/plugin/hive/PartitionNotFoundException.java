/*
 * Engine error with the NOT_FOUND code, raised for a partition missing from a table.
 */
package io.braberix.plugin.hive;

import io.braberix.spi.PrestoException;
import io.braberix.spi.connector.SchemaTableName;

import java.util.List;

import static io.braberix.spi.StandardErrorCode.NOT_FOUND;

public class PartitionNotFoundException
        extends PrestoException
{
    public PartitionNotFoundException(SchemaTableName tableName, List<String> partitionValues)
    {
        // Builds the default message from the table and the value list, which prints in list form,
        // for example [2020, us].
        this(tableName, partitionValues, String.format("Table '%s' partition %s not found", tableName, partitionValues));
    }

    public PartitionNotFoundException(SchemaTableName tableName, List<String> partitionValues, String message)
    {
        // Only the message is kept; the table name and values serve just to form it.
        super(NOT_FOUND, message);
    }
}
