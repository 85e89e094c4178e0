/*
 * Supplies Apache Commons Pool with Thrift metastore clients for one host and port. makeObject
 * opens a client through the injected factory and wraps it, with the current pool reference, in a
 * ThriftHiveMetastoreClientWrapper. validateObject sends a heartbeat, and destroyObject closes the
 * client inside the wrapper. setGenericObjectPool must run before any client is made, or each
 * wrapper receives a null pool.
 */
package io.braberix.plugin.hive.metastore.thrift;

import com.google.common.net.HostAndPort;

import io.airlift.log.Logger;
import io.braberix.plugin.hive.metastore.MetastoreClientFactory;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.thrift.TException;

public class ThriftMetastoreClientPoolFactory extends BasePooledObjectFactory<ThriftMetastoreClient>
{
    private static final Logger LOG = Logger.get(ThriftMetastoreClientPoolFactory.class);

    private final MetastoreClientFactory clientFactory;
    private final HostAndPort hostAndPort;
    /**
     * Assigned after construction because the pool is built from this factory, so the two must
     * refer to each other.
     */
    private GenericObjectPool<ThriftMetastoreClient> pool;

    public ThriftMetastoreClientPoolFactory(MetastoreClientFactory clientFactory, HostAndPort hostAndPort)
    {
        this.clientFactory = clientFactory;
        this.hostAndPort = hostAndPort;
    }

    @Override
    public PooledObject<ThriftMetastoreClient> makeObject()
            throws Exception
    {
        return wrap(create());
    }

    @Override
    public void destroyObject(PooledObject<ThriftMetastoreClient> pooledObject)
            throws Exception
    {
        ThriftMetastoreClient client = pooledObject.getObject();
        ((ThriftHiveMetastoreClientWrapper) client).closeOriginalClient();
        LOG.info("ThriftMetastoreClient object destroyed for %s", hostAndPort);
    }

    @Override
    public boolean validateObject(PooledObject<ThriftMetastoreClient> pooledObject)
    {
        ThriftMetastoreClient client = pooledObject.getObject();
        try {
            // A heartbeat round trip checks that the connection still works; a TException returns
            // false, so the pool discards the client.
            client.heartbeat();
            LOG.info("Successfully validated ThriftMetastoreClient object got from pool %s.", hostAndPort);
            return true;
        }
        catch (TException e) {
            LOG.info("Validation failed for ThriftMetastoreClient object got from pool %s. Reason:" + e.getMessage(), hostAndPort.toString());
            return false;
        }
    }

    /**
     * No per-borrow setup is needed.
     */
    @Override
    public void activateObject(PooledObject<ThriftMetastoreClient> pooledObject)
            throws Exception
    {
    }

    /**
     * No reset is needed when a client is returned to the pool.
     */
    @Override
    public void passivateObject(PooledObject<ThriftMetastoreClient> pooledObject)
            throws Exception
    {
    }

    @Override
    public ThriftMetastoreClient create()
            throws Exception
    {
        ThriftMetastoreClient client = clientFactory.create(hostAndPort);
        LOG.info("ThriftMetastoreClient object created for %s.", hostAndPort);
        return new ThriftHiveMetastoreClientWrapper(client, pool);
    }

    @Override
    public PooledObject<ThriftMetastoreClient> wrap(ThriftMetastoreClient thriftMetastoreClient)
    {
        // DefaultPooledObject carries the pool's state and timing bookkeeping for the client.
        return new DefaultPooledObject<>(thriftMetastoreClient);
    }

    protected void setGenericObjectPool(final GenericObjectPool<ThriftMetastoreClient> pool)
    {
        this.pool = pool;
    }
}
