// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.connector;

import io.airlift.slice.Slice;
import io.braberix.spi.PrestoException;
import io.braberix.spi.StandardErrorCode;
import io.braberix.spi.predicate.TupleDomain;
import io.braberix.spi.statistics.TableStatistics;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface ConnectorMetadata
{
    List<String> listSchemaNames(ConnectorSession session);

    default List<SchemaTableName> listTables(ConnectorSession session, Optional<String> schemaName)
    {
        return List.of();
    }

    default ConnectorTableHandle getTableHandle(ConnectorSession session, SchemaTableName tableName)
    {
        return null;
    }

    default Map<String, ColumnHandle> getColumnHandles(ConnectorSession session, ConnectorTableHandle tableHandle)
    {
        throw notSupported("getColumnHandles");
    }

    default ConnectorTableMetadata getTableMetadata(ConnectorSession session, ConnectorTableHandle table)
    {
        throw notSupported("getTableMetadata");
    }

    default TableStatistics getTableStatistics(ConnectorSession session, ConnectorTableHandle tableHandle)
    {
        return TableStatistics.empty();
    }

    /**
     * Gives a handle that carries what the connector can apply of the constraint, or empty when it
     * keeps none of it. The engine still applies the whole constraint to the rows it reads.
     */
    default Optional<ConnectorTableHandle> applyFilter(ConnectorSession session, ConnectorTableHandle tableHandle, TupleDomain<ColumnHandle> constraint)
    {
        return Optional.empty();
    }

    default void createTable(ConnectorSession session, ConnectorTableMetadata tableMetadata, boolean ignoreExisting)
    {
        throw notSupported("createTable");
    }

    default ConnectorOutputTableHandle beginCreateTable(ConnectorSession session, ConnectorTableMetadata tableMetadata)
    {
        throw notSupported("beginCreateTable");
    }

    default void finishCreateTable(ConnectorSession session, ConnectorOutputTableHandle tableHandle, Collection<Slice> fragments)
    {
        throw notSupported("finishCreateTable");
    }

    default ConnectorInsertTableHandle beginInsert(ConnectorSession session, ConnectorTableHandle tableHandle)
    {
        throw notSupported("beginInsert");
    }

    default void finishInsert(ConnectorSession session, ConnectorInsertTableHandle insertHandle, Collection<Slice> fragments)
    {
        throw notSupported("finishInsert");
    }

    private static PrestoException notSupported(String operation)
    {
        return new PrestoException(StandardErrorCode.NOT_SUPPORTED, "This connector does not support " + operation);
    }
}
