/*
 * Sets up the connector's Guice bindings, mostly as singletons: the config classes, the metastore
 * chain, the file-system environment, type translation, locations, the metadata factory, the split
 * manager and the connector. setup reads hive.security and installs the matching access control
 * module, so an unknown value stops the injector from being built. HiveMetastore and the Hadoop
 * Configuration come from the provider methods.
 */
package io.braberix.plugin.hive;

import com.google.inject.Binder;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.huawei.hetu.plugin.hive.metastore.thrift.HetuBridgingHiveMetastore;
import com.huawei.hetu.plugin.hive.metastore.thrift.HetuThriftHiveMetastore;
import com.huawei.hetu.plugin.hive.security.DenyFileBasedAccessControlModule;
import com.huawei.hetu.plugin.hive.security.DenyLegacySecurityModule;
import com.huawei.hetu.plugin.hive.security.DenyReadOnlySecurityModule;

import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.braberix.plugin.hive.metastore.CachingHiveMetastore;
import io.braberix.plugin.hive.metastore.HiveMetastore;
import io.braberix.plugin.hive.metastore.MetastoreClientFactory;
import io.braberix.plugin.hive.metastore.thrift.MetastoreLocator;
import io.braberix.plugin.hive.metastore.thrift.PooledMetastoreLocator;
import io.braberix.plugin.hive.metastore.thrift.ThriftHiveMetastoreConfig;
import io.braberix.plugin.hive.metastore.thrift.ThriftMetastore;
import io.braberix.spi.type.TypeManager;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.LocalFileSystem;

import static io.airlift.configuration.ConfigBinder.configBinder;

/**
 * Binds the connector over the metastore chain: a cache, the bridging metastore, the Thrift
 * metastore and the pooled clients of hive.metastore.uri; and the access control of hive.security.
 */
public class HiveModule
        extends AbstractConfigurationAwareModule
{
    private final TypeManager typeManager;

    public HiveModule(TypeManager typeManager)
    {
        this.typeManager = typeManager;
    }

    @Override
    protected void setup(Binder binder)
    {
        // Binds the engine's own type manager instance, so injected classes share it with the
        // engine.
        binder.bind(TypeManager.class).toInstance(typeManager);
        configBinder(binder).bindConfig(HiveConfig.class);
        configBinder(binder).bindConfig(ThriftHiveMetastoreConfig.class);
        // Singleton scope means each of these objects is created once per injector, which is once
        // per catalog.
        binder.bind(MetastoreClientFactory.class).in(Scopes.SINGLETON);
        // Metastore clients come from the pooled locator, and the singleton keeps one pool for the
        // connector.
        binder.bind(MetastoreLocator.class).to(PooledMetastoreLocator.class).in(Scopes.SINGLETON);
        binder.bind(ThriftMetastore.class).to(HetuThriftHiveMetastore.class).in(Scopes.SINGLETON);
        binder.bind(HetuBridgingHiveMetastore.class).in(Scopes.SINGLETON);
        binder.bind(HdfsEnvironment.class).in(Scopes.SINGLETON);
        binder.bind(TypeTranslator.class).to(HiveTypeTranslator.class).in(Scopes.SINGLETON);
        binder.bind(LocationService.class).to(HiveLocationService.class).in(Scopes.SINGLETON);
        binder.bind(HiveMetadataFactory.class).in(Scopes.SINGLETON);
        binder.bind(HiveSplitManager.class).in(Scopes.SINGLETON);
        binder.bind(HiveConnector.class).in(Scopes.SINGLETON);
        // buildConfigObject reads hive.security from the catalog properties during setup, before
        // the injector exists, so the module choice is fixed per catalog.
        String security = buildConfigObject(HiveConfig.class).getSecurity();
        // With hive.security unset, HiveConfig's default legacy applies. Example: file installs
        // the file-based module.
        switch (security) {
            case "legacy":
                install(new DenyLegacySecurityModule());
                break;
            case "file":
                install(new DenyFileBasedAccessControlModule());
                break;
            case "read-only":
                install(new DenyReadOnlySecurityModule());
                break;
            default:
                // Any other value fails the bootstrap with this message, so the catalog does not
                // load.
                throw new IllegalArgumentException("Unknown hive.security: " + security);
        }
    }

    @Provides
    @Singleton
    public static HiveMetastore createHiveMetastore(HetuBridgingHiveMetastore metastore)
    {
        // The caching layer wraps the bridging metastore, and every injected HiveMetastore
        // resolves to this one instance.
        return CachingHiveMetastore.create(metastore);
    }

    /**
     * The Hadoop configuration, on the local file system for file: paths (hive-exec registers
     * a file system of its own for them).
     */
    @Provides
    @Singleton
    public static Configuration createConfiguration()
    {
        Configuration configuration = new Configuration();
        // Maps the file scheme to Hadoop's LocalFileSystem, and HdfsEnvironment's path lookups
        // pick this up.
        configuration.set("fs.file.impl", LocalFileSystem.class.getName());
        return configuration;
    }
}
