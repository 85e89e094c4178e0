/*
 * Wraps one Thrift transport in a binary-protocol metastore client. Requests go through
 * getThriftClient, and close shuts the transport.
 */
package io.braberix.plugin.hive.metastore.thrift;

import org.apache.hadoop.hive.metastore.api.ThriftHiveMetastore;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;

/**
 * A metastore client on one open transport.
 */
public class ThriftHiveMetastoreClient
        implements ThriftMetastoreClient
{
    private final TTransport transport;
    private final ThriftHiveMetastore.Client client;

    public ThriftHiveMetastoreClient(TTransport transport)
    {
        this.transport = transport;
        // The constructor does not open the transport, so the transport must already be open
        // before the first request.
        this.client = new ThriftHiveMetastore.Client(new TBinaryProtocol(transport));
    }

    @Override
    public ThriftHiveMetastore.Iface getThriftClient()
    {
        return client;
    }

    @Override
    public void close()
    {
        transport.close();
    }
}
