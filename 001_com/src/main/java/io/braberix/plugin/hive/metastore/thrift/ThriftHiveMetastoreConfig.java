/*
 * Holds the Thrift metastore settings bound from configuration properties: the metastore
 * addresses, the request timeout, and the retry count and delay used by the retry driver.
 */
package io.braberix.plugin.hive.metastore.thrift;

import io.airlift.configuration.Config;
import io.airlift.units.Duration;

import java.net.URI;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import static com.google.common.collect.ImmutableList.toImmutableList;

public class ThriftHiveMetastoreConfig
{
    private List<URI> metastoreUris;
    private Duration metastoreTimeout = new Duration(10, TimeUnit.SECONDS);
    /**
     * Counts retries, not attempts: the default of 9 gives RetryDriver ten attempts in all.
     */
    private int maxRetries = 9;
    private Duration retryDelay = new Duration(1, TimeUnit.SECONDS);

    @NotNull
    public List<URI> getMetastoreUris()
    {
        return metastoreUris;
    }

    /**
     * One or more metastores, comma separated, such as thrift://localhost:9083.
     */
    @Config("hive.metastore.uri")
    public ThriftHiveMetastoreConfig setMetastoreUris(String uris)
    {
        this.metastoreUris = Stream.of(uris.split(",")).map(String::trim).map(URI::create).collect(toImmutableList());
        return this;
    }

    public Duration getMetastoreTimeout()
    {
        return metastoreTimeout;
    }

    @Config("hive.metastore-timeout")
    public ThriftHiveMetastoreConfig setMetastoreTimeout(Duration metastoreTimeout)
    {
        this.metastoreTimeout = metastoreTimeout;
        return this;
    }

    /**
     * Zero is allowed and means a single attempt with no retry.
     */
    @Min(0)
    public int getMaxRetries()
    {
        return maxRetries;
    }

    @Config("hive.metastore.thrift.client.max-retries")
    public ThriftHiveMetastoreConfig setMaxRetries(int maxRetries)
    {
        this.maxRetries = maxRetries;
        return this;
    }

    public Duration getRetryDelay()
    {
        return retryDelay;
    }

    /**
     * The pause before each retry of a failed call.
     */
    @Config("hive.metastore.thrift.client.retry-delay")
    public ThriftHiveMetastoreConfig setRetryDelay(Duration retryDelay)
    {
        this.retryDelay = retryDelay;
        return this;
    }
}
