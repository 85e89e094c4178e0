/*
 * Carries a Hive table through planning: its schema and table name, its optional table parameters
 * and its partition columns. The split manager reads the two names to look the table up again in
 * the metastore.
 */
package io.braberix.plugin.hive;

import io.braberix.spi.connector.ConnectorTableHandle;
import io.braberix.spi.connector.SchemaTableName;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public class HiveTableHandle
        implements ConnectorTableHandle
{
    private final String schemaName;
    private final String tableName;
    /**
     * The Optional is kept exactly as given; the handle never fills it in.
     */
    private final Optional<Map<String, String>> tableParameters;
    private final List<HiveColumnHandle> partitionColumns;

    public HiveTableHandle(String schemaName, String tableName, Optional<Map<String, String>> tableParameters, List<HiveColumnHandle> partitionColumns)
    {
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.tableParameters = tableParameters;
        // List.copyOf makes an unmodifiable copy and throws NullPointerException on a null list or
        // element, so later changes to the caller's list do not reach the handle.
        this.partitionColumns = List.copyOf(partitionColumns);
    }

    public String getSchemaName()
    {
        return schemaName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public SchemaTableName getSchemaTableName()
    {
        // Builds a new object from the two names on each call.
        return new SchemaTableName(schemaName, tableName);
    }

    public Optional<Map<String, String>> getTableParameters()
    {
        return tableParameters;
    }

    public List<HiveColumnHandle> getPartitionColumns()
    {
        return partitionColumns;
    }

    /**
     * "schema:table": refreshing a table splits this text to find the table.
     */
    @Override
    public String toString()
    {
        return schemaName + ":" + tableName;
    }
}
