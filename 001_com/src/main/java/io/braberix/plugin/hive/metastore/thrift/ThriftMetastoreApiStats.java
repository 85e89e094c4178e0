package io.braberix.plugin.hive.metastore.thrift;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the calls of one metastore operation, the failed ones and the time spent in them.
 */
public class ThriftMetastoreApiStats
{
    private final AtomicLong calls = new AtomicLong();
    private final AtomicLong failures = new AtomicLong();
    private final AtomicLong nanos = new AtomicLong();

    public <V> Callable<V> wrap(Callable<V> callable)
    {
        return () -> {
            long start = System.nanoTime();
            calls.incrementAndGet();
            try {
                return callable.call();
            }
            catch (Exception e) {
                failures.incrementAndGet();
                throw e;
            }
            finally {
                nanos.addAndGet(System.nanoTime() - start);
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

    public long getTotalNanos()
    {
        return nanos.get();
    }
}
