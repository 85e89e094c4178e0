package io.braberix.plugin.hive.metastore.thrift;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the calls of one metastore operation and the failed ones.
 */
public class ThriftMetastoreApiStats
{
    private final AtomicLong calls = new AtomicLong();
    private final AtomicLong failures = new AtomicLong();

    public <V> Callable<V> wrap(Callable<V> callable)
    {
        return () -> {
            calls.incrementAndGet();
            try {
                return callable.call();
            }
            catch (Exception e) {
                failures.incrementAndGet();
                throw e;
            }
        };
    }

    public long getCalls()
    {
        return calls.get();
    }

    public long getFailures()
    {
        return failures.get();
    }
}
