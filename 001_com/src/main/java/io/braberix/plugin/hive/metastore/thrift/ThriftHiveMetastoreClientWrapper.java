package io.braberix.plugin.hive.metastore.thrift;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.hadoop.hive.metastore.api.ThriftHiveMetastore;

/**
 * A pooled metastore client: its calls go to the wrapped client, closing it gives it back to its
 * pool, and only closeOriginalClient really closes the connection.
 */
public class ThriftHiveMetastoreClientWrapper
        implements ThriftMetastoreClient
{
    private final ThriftMetastoreClient client;
    private final GenericObjectPool<ThriftMetastoreClient> pool;

    public ThriftHiveMetastoreClientWrapper(ThriftMetastoreClient client, GenericObjectPool<ThriftMetastoreClient> pool)
    {
        this.client = client;
        this.pool = pool;
    }

    @Override
    public ThriftHiveMetastore.Iface getThriftClient()
    {
        return client.getThriftClient();
    }

    @Override
    public void close()
    {
        pool.returnObject(this);
    }

    public void closeOriginalClient()
    {
        client.close();
    }
}
