// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.connector;

import io.airlift.slice.Slice;
import io.braberix.spi.Page;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

public interface ConnectorPageSink
{
    CompletableFuture<?> NOT_BLOCKED = CompletableFuture.completedFuture(null);

    CompletableFuture<?> appendPage(Page page);

    CompletableFuture<Collection<Slice>> finish();

    void abort();
}
