/*
 * Wraps a task so that each exception it throws is counted before it is rethrown unchanged,
 * keeping one failure count for every task wrapped through this instance.
 */
package io.braberix.plugin.hive.metastore.thrift;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the failed calls of one metastore operation.
 */
public class ThriftMetastoreApiStats
{
    private final AtomicLong failures = new AtomicLong();

    public <V> Callable<V> wrap(Callable<V> callable)
    {
        return () -> {
            try {
                return callable.call();
            }
            catch (Exception e) {
                // Only failures are counted, and a successful call leaves the counter alone; the
                // AtomicLong lets wrapped tasks on many threads count at once.
                failures.incrementAndGet();
                throw e;
            }
        };
    }

    public long getFailures()
    {
        return failures.get();
    }
}
