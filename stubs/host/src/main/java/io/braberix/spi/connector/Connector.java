// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.connector;

import io.braberix.spi.session.PropertyMetadata;

import java.util.List;

public interface Connector
{
    default ConnectorTransactionHandle beginTransaction(boolean readOnly)
    {
        return new ConnectorTransactionHandle() {};
    }

    ConnectorMetadata getMetadata(ConnectorTransactionHandle transaction);

    default void commit(ConnectorTransactionHandle transaction)
    {
    }

    default void rollback(ConnectorTransactionHandle transaction)
    {
    }

    default ConnectorSplitManager getSplitManager()
    {
        throw new UnsupportedOperationException();
    }

    default ConnectorRecordSetProvider getRecordSetProvider()
    {
        throw new UnsupportedOperationException();
    }

    default ConnectorPageSinkProvider getPageSinkProvider()
    {
        throw new UnsupportedOperationException();
    }

    default ConnectorAccessControl getAccessControl()
    {
        throw new UnsupportedOperationException();
    }

    default List<PropertyMetadata<?>> getSessionProperties()
    {
        return List.of();
    }

    /**
     * The properties of CREATE TABLE; the engine gives the connector every one of them, a property
     * the statement does not set with its default.
     */
    default List<PropertyMetadata<?>> getTableProperties()
    {
        return List.of();
    }

    default void shutdown()
    {
    }
}
