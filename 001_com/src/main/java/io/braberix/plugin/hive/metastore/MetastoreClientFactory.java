/*
 * Opens a plain socket to a metastore address with the configured timeout and wraps the opened
 * transport in a Thrift client; each call makes a new connection owned by the caller.
 */
package io.braberix.plugin.hive.metastore;

import com.google.common.net.HostAndPort;

import io.braberix.plugin.hive.metastore.thrift.ThriftHiveMetastoreClient;
import io.braberix.plugin.hive.metastore.thrift.ThriftHiveMetastoreConfig;
import io.braberix.plugin.hive.metastore.thrift.ThriftMetastoreClient;

import javax.inject.Inject;

import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Opens new, unpooled connections to a metastore.
 */
public class MetastoreClientFactory
{
    private final int timeoutMillis;

    @Inject
    public MetastoreClientFactory(ThriftHiveMetastoreConfig config)
    {
        // The duration is narrowed to int milliseconds for TSocket; a timeout above
        // Integer.MAX_VALUE milliseconds, about 24.8 days, would wrap around.
        this.timeoutMillis = (int) config.getMetastoreTimeout().toMillis();
    }

    public ThriftMetastoreClient create(HostAndPort address)
            throws TTransportException
    {
        TTransport transport = new TSocket(address.getHost(), address.getPort(), timeoutMillis);
        // open() connects before the client is built, so an unreachable address fails here with
        // TTransportException.
        transport.open();
        return new ThriftHiveMetastoreClient(transport);
    }
}
