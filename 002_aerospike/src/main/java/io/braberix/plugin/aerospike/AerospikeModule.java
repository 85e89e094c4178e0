/*
 * Wires one catalog's connector. The catalog name and the type manager are bound as fixed
 * instances, and the three config classes are filled from catalog properties. The session,
 * metadata, split manager, providers and connector are singletons. As a result each injector holds
 * exactly one AerospikeSession, and its clients are shared by metadata, reads and writes.
 */
package io.braberix.plugin.aerospike;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Scopes;

import io.braberix.plugin.aerospike.config.AerospikeClientConfig;
import io.braberix.plugin.aerospike.config.AerospikeClientPolicyConfig;
import io.braberix.plugin.aerospike.config.AerospikeScanPolicyConfig;
import io.braberix.spi.type.TypeManager;

import static io.airlift.configuration.ConfigBinder.configBinder;

public class AerospikeModule
        implements Module {
    private final String connectorId;
    private final TypeManager typeManager;

    public AerospikeModule(String connectorId, TypeManager typeManager) {
        this.connectorId = connectorId;
        this.typeManager = typeManager;
    }

    @Override
    public void configure(Binder binder) {
        binder.bind(AerospikeConnectorId.class).toInstance(new AerospikeConnectorId(connectorId));
        // The type manager comes from the engine rather than from Guice, so it is bound as an
        // instance for AerospikeMetadata to receive.
        binder.bind(TypeManager.class).toInstance(typeManager);
        configBinder(binder).bindConfig(AerospikeClientConfig.class);
        configBinder(binder).bindConfig(AerospikeClientPolicyConfig.class);
        configBinder(binder).bindConfig(AerospikeScanPolicyConfig.class);
        binder.bind(AerospikeScanPolicyBuilder.class).in(Scopes.SINGLETON);
        binder.bind(AerospikeSession.class).in(Scopes.SINGLETON);
        binder.bind(AerospikeMetadata.class).in(Scopes.SINGLETON);
        binder.bind(AerospikeSplitManager.class).in(Scopes.SINGLETON);
        binder.bind(AerospikeRecordSetProvider.class).in(Scopes.SINGLETON);
        binder.bind(AerospikePageSinkProvider.class).in(Scopes.SINGLETON);
        binder.bind(AerospikeConnector.class).in(Scopes.SINGLETON);
    }
}
