package io.braberix.plugin.hive.metastore.thrift;

import com.google.common.net.HostAndPort;

import io.braberix.plugin.hive.metastore.MetastoreClientFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.thrift.TException;

/**
 * Keeps one pool of clients per metastore address of {@code hive.metastore.uri} and borrows from
 * the first pool that gives a working client. A client is checked with a heartbeat when it is
 * borrowed, and closing it returns it to its pool.
 */
public class PooledMetastoreLocator
        implements MetastoreLocator
{
    private final List<GenericObjectPool<ThriftMetastoreClient>> pools = new ArrayList<>();

    @Inject
    public PooledMetastoreLocator(MetastoreClientFactory clientFactory, ThriftHiveMetastoreConfig config)
    {
        for (URI uri : config.getMetastoreUris()) {
            ThriftMetastoreClientPoolFactory factory = new ThriftMetastoreClientPoolFactory(clientFactory, HostAndPort.fromParts(uri.getHost(), uri.getPort()));
            GenericObjectPoolConfig<ThriftMetastoreClient> poolConfig = new GenericObjectPoolConfig<>();
            poolConfig.setTestOnBorrow(true);
            // No cap: a call that holds a client and borrows a second never waits on another call.
            poolConfig.setMaxTotal(-1);
            GenericObjectPool<ThriftMetastoreClient> pool = new GenericObjectPool<>(factory, poolConfig);
            // Every wrapper the factory makes must know the pool it goes back to.
            factory.setGenericObjectPool(pool);
            pools.add(pool);
        }
    }

    @PreDestroy
    public void close()
    {
        pools.forEach(GenericObjectPool::close);
    }

    @Override
    public ThriftMetastoreClient createMetastoreClient()
            throws TException
    {
        Exception lastFailure = null;
        for (GenericObjectPool<ThriftMetastoreClient> pool : pools) {
            try {
                return pool.borrowObject();
            }
            catch (Exception e) {
                lastFailure = e;
            }
        }
        throw lastFailure instanceof TException ? (TException) lastFailure : new TException("Failed to connect to the Hive metastore", lastFailure);
    }
}
