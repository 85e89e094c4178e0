package io.braberix.plugin.hive.metastore.thrift;

import org.apache.thrift.TException;

/**
 * Hands out a client of a reachable metastore; closing the client ends its use.
 */
public interface MetastoreLocator
{
    ThriftMetastoreClient createMetastoreClient()
            throws TException;
}
