package io.braberix.plugin.hive.metastore.thrift;

import com.google.common.collect.ImmutableList;

import io.airlift.log.Logger;
import io.braberix.spi.PrestoException;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Runs a call until it succeeds, retrying a failure after a pause unless it is of a class the
 * driver stops on or the attempts are used up; then the failure is thrown as it is.
 */
public class RetryDriver
{
    private static final Logger log = Logger.get(RetryDriver.class);

    private final int maxAttempts;
    private final long retryDelayMillis;
    private final List<Class<? extends Exception>> stopOnExceptions;

    private RetryDriver(int maxAttempts, long retryDelayMillis, List<Class<? extends Exception>> stopOnExceptions)
    {
        this.maxAttempts = maxAttempts;
        this.retryDelayMillis = retryDelayMillis;
        this.stopOnExceptions = stopOnExceptions;
    }

    /**
     * A driver that gives up at once on a PrestoException, which reports an error on purpose.
     */
    public static RetryDriver retry(ThriftHiveMetastoreConfig config)
    {
        return new RetryDriver(config.getMaxRetries() + 1, config.getRetryDelay().toMillis(), ImmutableList.of(PrestoException.class));
    }

    @SafeVarargs
    public final RetryDriver stopOn(Class<? extends Exception>... classes)
    {
        return new RetryDriver(maxAttempts, retryDelayMillis, ImmutableList.<Class<? extends Exception>>builder().addAll(stopOnExceptions).add(classes).build());
    }

    public RetryDriver stopOnIllegalExceptions()
    {
        return stopOn(NullPointerException.class, IllegalStateException.class, IllegalArgumentException.class);
    }

    public <V> V run(String callableName, Callable<V> callable)
            throws Exception
    {
        for (int attempt = 1; ; attempt++) {
            try {
                return callable.call();
            }
            catch (Exception e) {
                if (attempt >= maxAttempts || stopOnExceptions.stream().anyMatch(stopClass -> stopClass.isInstance(e))) {
                    throw e;
                }
                log.debug("Failed on executing %s with attempt %d, will retry. Exception: %s", callableName, attempt, e.getMessage());
                TimeUnit.MILLISECONDS.sleep(retryDelayMillis);
            }
        }
    }
}
