// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.connector;

import io.airlift.slice.Slice;
import io.braberix.spi.PrestoException;
import io.braberix.spi.StandardErrorCode;
import io.braberix.spi.metastore.model.PartitionEntity;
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

    /**
     * This stub's default finds no table and gives null, whereas in Presto's SPI getTableHandle,
     * getColumnHandles and getTableMetadata have no default body, so each connector has to
     * implement them.
     */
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

    /**
     * Presto's default here throws GENERIC_INTERNAL_ERROR rather than NOT_SUPPORTED, since
     * reaching it means beginCreateTable was overridden without this method; the stub reports
     * NOT_SUPPORTED as it does for any other unsupported operation.
     */
    default void finishCreateTable(ConnectorSession session, ConnectorOutputTableHandle tableHandle, Collection<Slice> fragments)
    {
        throw notSupported("finishCreateTable");
    }

    default ConnectorInsertTableHandle beginInsert(ConnectorSession session, ConnectorTableHandle tableHandle)
    {
        throw notSupported("beginInsert");
    }

    /**
     * Likewise Presto's default throws GENERIC_INTERNAL_ERROR here, treating it as beginInsert
     * implemented without finishInsert, where this stub gives NOT_SUPPORTED.
     */
    default void finishInsert(ConnectorSession session, ConnectorInsertTableHandle insertHandle, Collection<Slice> fragments)
    {
        throw notSupported("finishInsert");
    }

    // The Hive connector's schema, table, partition and refresh statements.

    default void setSchemaOwner(ConnectorSession session, String schemaName, String ownerName, String ownerType)
    {
        throw notSupported("setSchemaOwner");
    }

    default void setSchemaDBProperties(ConnectorSession session, String schemaName, Map<String, String> dbProperties)
    {
        throw notSupported("setSchemaDBProperties");
    }

    default Map getDatabaseDetails(String databaseName)
    {
        throw notSupported("getDatabaseDetails");
    }

    default void addColumns(ConnectorSession session, ConnectorTableHandle tableHandle, List<ColumnMetadata> columns, Map<String, Object> partitionDetails, Boolean isCascade)
    {
        throw notSupported("addColumns");
    }

    default void replaceColumns(ConnectorSession session, ConnectorTableHandle tableHandle, List<ColumnMetadata> columns, Map<String, Object> partitionDetails, Boolean isCascade)
    {
        throw notSupported("replaceColumns");
    }

    default void alterColumn(ConnectorSession session, ConnectorTableHandle tableHandle, Map<String, String> partitionDetails, String oldColumn, String newColumn, String type,
            Optional<String> comment, boolean isFirst, Optional<String> afterColumn, boolean isCascade)
    {
        throw notSupported("alterColumn");
    }

    default void setProperties(ConnectorSession session, ConnectorTableHandle tableHandle, Map<String, String> properties)
    {
        throw notSupported("setProperties");
    }

    default Map getTableTblProperties(ConnectorSession session, SchemaTableName schemaTableName)
    {
        throw notSupported("getTableTblProperties");
    }

    default void alterTableStorageProperties(ConnectorSession session, ConnectorTableHandle tableHandle, Map<String, Object> properties)
    {
        throw notSupported("alterTableStorageProperties");
    }

    default void alterFileFormat(ConnectorSession session, ConnectorTableHandle tableHandle, Map<String, String> partitionDetails, String fileFormat)
    {
        throw notSupported("alterFileFormat");
    }

    default void setTableLocation(ConnectorSession session, ConnectorTableHandle tableHandle, String location)
    {
        throw notSupported("setTableLocation");
    }

    default void setViewProperties(ConnectorSession session, CatalogSchemaTableName view, Map<String, String> viewProperties)
    {
        throw notSupported("setViewProperties");
    }

    default Map getViewData(ConnectorSession session, SchemaTableName viewName)
    {
        throw notSupported("getViewData");
    }

    default void addPartition(ConnectorSession session, ConnectorTableHandle tableHandle, List<PartitionEntity> partitions)
    {
        throw notSupported("addPartition");
    }

    default void dropPartition(ConnectorSession session, ConnectorTableHandle tableHandle, List<PartitionEntity> partitions)
    {
        throw notSupported("dropPartition");
    }

    default void renamePartition(ConnectorSession session, ConnectorTableHandle tableHandle, PartitionEntity source, PartitionEntity target)
    {
        throw notSupported("renamePartition");
    }

    default void setPartitionLocation(ConnectorSession session, ConnectorTableHandle tableHandle, PartitionEntity partition)
    {
        throw notSupported("setPartitionLocation");
    }

    default void exchangePartition(ConnectorSession session, ConnectorTableHandle sourceTableHandle, ConnectorTableHandle targetTableHandle, PartitionEntity partition)
    {
        throw notSupported("exchangePartition");
    }

    default String getPartitionName(ConnectorSession session, ConnectorTableHandle tableHandle, PartitionEntity partition)
    {
        throw notSupported("getPartitionName");
    }

    default Map getPartitionData(ConnectorSession session, ConnectorTableHandle tableHandle, SchemaTableName tableName, Map<String, Object> partitionDetails)
    {
        throw notSupported("getPartitionData");
    }

    default Map getColumnData(ConnectorSession session, SchemaTableName tableName, String columnName, List<String> partitionColumns, List<String> partitionValues)
    {
        throw notSupported("getColumnData");
    }

    default void truncate(ConnectorSession session, ConnectorTableHandle tableHandle, PartitionEntity partition)
    {
        throw notSupported("truncate");
    }

    default void refreshCatalog(ConnectorSession session)
    {
        throw notSupported("refreshCatalog");
    }

    default void refreshSchema(ConnectorSession session, Optional<CatalogSchemaName> schemaName)
    {
        throw notSupported("refreshSchema");
    }

    default void refreshTable(ConnectorSession session, ConnectorTableHandle tableHandle)
    {
        throw notSupported("refreshTable");
    }

    /**
     * The message names the Java method, whereas Presto's own defaults word the operation in plain
     * terms, such as creating tables or inserts.
     */
    private static PrestoException notSupported(String operation)
    {
        return new PrestoException(StandardErrorCode.NOT_SUPPORTED, "This connector does not support " + operation);
    }
}
