/*
 * Exercises the pooled Thrift metastore clients against a shared running metastore server. The
 * first part drives the pool factory by hand, making, validating and destroying one pooled client.
 * The second part borrows clients through PooledMetastoreLocator and uses object identity to show
 * two things: close hands a client back to the pool rather than ending it, and a returned client
 * whose underlying connection was closed is not handed out again.
 */
package io.braberix.plugin.hive.metastore.thrift;

import com.google.common.net.HostAndPort;

import io.braberix.plugin.hive.HiveMetastoreServer;
import io.braberix.plugin.hive.metastore.MetastoreClientFactory;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.testng.annotations.Test;

import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotSame;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;

public class TestThriftMetastoreClientPool
{
    @Test
    public void testValidateDestroyAndReturnOnClose()
            throws Exception
    {
        int port = HiveMetastoreServer.sharedPort();
        ThriftHiveMetastoreConfig config = new ThriftHiveMetastoreConfig().setMetastoreUris("thrift://localhost:" + port);
        MetastoreClientFactory clientFactory = new MetastoreClientFactory(config);

        // A heartbeat validates a client; a destroyed one is closed and fails validation.
        ThriftMetastoreClientPoolFactory factory = new ThriftMetastoreClientPoolFactory(clientFactory, HostAndPort.fromParts("localhost", port));
        // Links the factory to the pool it makes objects for, and does so before makeObject is
        // called.
        factory.setGenericObjectPool(new GenericObjectPool<>(factory));
        PooledObject<ThriftMetastoreClient> pooled = factory.makeObject();
        assertTrue(factory.validateObject(pooled));
        factory.destroyObject(pooled);
        assertFalse(factory.validateObject(pooled));

        // Closing a client of the locator gives it back for the next use.
        PooledMetastoreLocator locator = new PooledMetastoreLocator(clientFactory, config);
        ThriftMetastoreClient first = locator.createMetastoreClient();
        ThriftMetastoreClient second = locator.createMetastoreClient();
        // The first client is still borrowed, so the second borrow has to produce a different
        // object.
        assertNotSame(second, first);
        first.close();
        // Identity, not equality: after close, the very same wrapper object comes back from the
        // pool.
        assertSame(locator.createMetastoreClient(), first);

        // A returned client whose connection broke is replaced at the next borrow.
        first.close();
        ((ThriftHiveMetastoreClientWrapper) first).closeOriginalClient();
        ThriftMetastoreClient replacement = locator.createMetastoreClient();
        assertNotSame(replacement, first);
        // The replacement has to be usable too: listing databases over its connection finds the
        // default database.
        assertTrue(replacement.getAllDatabases().contains("default"));
    }
}
