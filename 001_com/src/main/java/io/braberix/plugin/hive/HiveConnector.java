/*
 * Keeps one metadata per transaction handle in a concurrent map. getMetadata creates it on first
 * use, and commit or rollback removes it, then ends its metastore transaction. The split manager,
 * access control and table properties are fixed at construction.
 */
package io.braberix.plugin.hive;

import io.airlift.bootstrap.LifeCycleManager;
import io.braberix.spi.connector.Connector;
import io.braberix.spi.connector.ConnectorAccessControl;
import io.braberix.spi.connector.ConnectorMetadata;
import io.braberix.spi.connector.ConnectorSplitManager;
import io.braberix.spi.connector.ConnectorTransactionHandle;
import io.braberix.spi.session.PropertyMetadata;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

/**
 * The Hive connector: a metadata per transaction, ended by its commit or rollback.
 */
public class HiveConnector
        implements Connector
{
    private final LifeCycleManager lifeCycleManager;
    private final HiveMetadataFactory metadataFactory;
    private final HiveSplitManager splitManager;
    private final ConnectorAccessControl accessControl;
    private final List<PropertyMetadata<?>> tableProperties;
    /**
     * ConcurrentHashMap lets parallel transactions add and remove their own entries without extra
     * locking.
     */
    private final Map<ConnectorTransactionHandle, HiveMetadata> transactions = new ConcurrentHashMap<>();

    @Inject
    public HiveConnector(LifeCycleManager lifeCycleManager, HiveMetadataFactory metadataFactory, HiveSplitManager splitManager, ConnectorAccessControl accessControl,
            HiveConfig config)
    {
        this.lifeCycleManager = lifeCycleManager;
        this.metadataFactory = metadataFactory;
        this.splitManager = splitManager;
        this.accessControl = accessControl;
        // Computed once from the config, so every later call returns the same list.
        this.tableProperties = HiveTableProperties.getTableProperties(config);
    }

    @Override
    public ConnectorMetadata getMetadata(ConnectorTransactionHandle transaction)
    {
        // computeIfAbsent creates the metadata atomically, once per handle, so repeated calls
        // within one transaction share one metastore transaction.
        return transactions.computeIfAbsent(transaction, ignored -> metadataFactory.create());
    }

    @Override
    public void commit(ConnectorTransactionHandle transaction)
    {
        // The entry is removed before committing, so a second commit or a later rollback of the
        // same handle finds nothing and does nothing. A handle whose metadata was never fetched is
        // also a no-op.
        HiveMetadata metadata = transactions.remove(transaction);
        if (metadata != null) {
            metadata.commit();
        }
    }

    @Override
    public void rollback(ConnectorTransactionHandle transaction)
    {
        // The same removal as in commit, so a rollback after a commit does nothing.
        HiveMetadata metadata = transactions.remove(transaction);
        if (metadata != null) {
            metadata.rollback();
        }
    }

    @Override
    public ConnectorSplitManager getSplitManager()
    {
        return splitManager;
    }

    @Override
    public ConnectorAccessControl getAccessControl()
    {
        return accessControl;
    }

    @Override
    public List<PropertyMetadata<?>> getSessionProperties()
    {
        return HiveSessionProperties.getSessionProperties();
    }

    @Override
    public List<PropertyMetadata<?>> getTableProperties()
    {
        return tableProperties;
    }

    /**
     * Closes the pools of metastore clients.
     */
    @Override
    public void shutdown()
    {
        // Stopping the life-cycle manager runs the shutdown hooks of the objects it manages.
        lifeCycleManager.stop();
    }
}
