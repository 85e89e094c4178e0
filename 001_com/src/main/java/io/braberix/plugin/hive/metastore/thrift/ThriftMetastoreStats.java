/*
 * Keeps one ThriftMetastoreApiStats per operation name, made on the first request and handed back
 * on every later one, so all callers using the same name share one failure counter.
 */
package io.braberix.plugin.hive.metastore.thrift;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The statistics of each metastore operation, by operation name.
 */
public class ThriftMetastoreStats
{
    private final Map<String, ThriftMetastoreApiStats> stats = new ConcurrentHashMap<>();

    public ThriftMetastoreApiStats get(String operation)
    {
        // computeIfAbsent on the ConcurrentHashMap creates the entry at most once even when
        // threads race on a new name.
        return stats.computeIfAbsent(operation, name -> new ThriftMetastoreApiStats());
    }

    public ThriftMetastoreApiStats getTruncate()
    {
        return get("truncate");
    }

    public ThriftMetastoreApiStats getRenamePartition()
    {
        return get("renamePartition");
    }

    public ThriftMetastoreApiStats getAlterTable()
    {
        return get("alterTable");
    }

    public ThriftMetastoreApiStats getExchangePartition()
    {
        // The key is the plural exchangePartitions, unlike this getter's name; lookups through get
        // must use that spelling to reach the same counter.
        return get("exchangePartitions");
    }

    public ThriftMetastoreApiStats getValidTxnList()
    {
        return get("getValidTxnList");
    }
}
