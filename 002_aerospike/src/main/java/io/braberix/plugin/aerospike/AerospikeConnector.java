/*
 * Gives the engine the connector's metadata, split manager, record set provider and page sink
 * provider. Each is injected once and the same instance is returned on every request. Session
 * properties come from the static list in AerospikeSessionProperties. Shutdown stops the lifecycle
 * manager, which runs the @PreDestroy close of AerospikeSession.
 */
package io.braberix.plugin.aerospike;

import io.airlift.bootstrap.LifeCycleManager;
import io.braberix.plugin.aerospike.session.AerospikeSessionProperties;
import io.braberix.spi.connector.Connector;
import io.braberix.spi.connector.ConnectorMetadata;
import io.braberix.spi.connector.ConnectorPageSinkProvider;
import io.braberix.spi.connector.ConnectorRecordSetProvider;
import io.braberix.spi.connector.ConnectorSplitManager;
import io.braberix.spi.connector.ConnectorTransactionHandle;
import io.braberix.spi.session.PropertyMetadata;

import java.util.List;

import javax.inject.Inject;

public class AerospikeConnector
        implements Connector {
    private final LifeCycleManager lifeCycleManager;
    private final AerospikeMetadata metadata;
    private final AerospikeSplitManager splitManager;
    private final AerospikeRecordSetProvider recordSetProvider;
    private final AerospikePageSinkProvider pageSinkProvider;

    @Inject
    public AerospikeConnector(LifeCycleManager lifeCycleManager, AerospikeMetadata metadata,
            AerospikeSplitManager splitManager, AerospikeRecordSetProvider recordSetProvider,
            AerospikePageSinkProvider pageSinkProvider) {
        this.lifeCycleManager = lifeCycleManager;
        this.metadata = metadata;
        this.splitManager = splitManager;
        this.recordSetProvider = recordSetProvider;
        this.pageSinkProvider = pageSinkProvider;
    }

    @Override
    public ConnectorMetadata getMetadata(ConnectorTransactionHandle transaction) {
        // The transaction handle is ignored. One AerospikeMetadata serves every transaction, so
        // its column cache is shared by all queries of the catalog.
        return metadata;
    }

    @Override
    public ConnectorSplitManager getSplitManager() {
        return splitManager;
    }

    @Override
    public ConnectorRecordSetProvider getRecordSetProvider() {
        return recordSetProvider;
    }

    @Override
    public ConnectorPageSinkProvider getPageSinkProvider() {
        return pageSinkProvider;
    }

    @Override
    public List<PropertyMetadata<?>> getSessionProperties() {
        return AerospikeSessionProperties.getSessionProperties();
    }

    /**
     * Closes the Aerospike clients.
     */
    @Override
    public void shutdown() {
        // After this, the session's clients are closed, and later reads or writes through them
        // fail.
        lifeCycleManager.stop();
    }
}
