/*
 * Holds the splits a split manager produces in a concurrent queue and serves them in batches of up
 * to a requested size. Producers call addToQueue and then noMoreSplits or fail on the base class.
 * Each batch reports whether the source is finished, which needs both the end signal and an empty
 * queue.
 */
package io.braberix.plugin.hive;

import com.google.common.util.concurrent.ListenableFuture;

import io.braberix.spi.connector.ConnectorSplit;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

import static com.google.common.util.concurrent.Futures.immediateVoidFuture;

/**
 * Hands out the queued splits in batches; it is finished once no more splits come and the queue
 * is empty.
 */
public class HiveSplitSource
        extends AbstractSplitSource<HiveSplit>
{
    /**
     * A concurrent queue, so splits can be added while batches are being drained.
     */
    private final Queue<HiveSplit> queue = new ConcurrentLinkedQueue<>();

    public HiveSplitSource()
    {
        super(new AtomicReference<>(State.initial()));
    }

    @Override
    public ListenableFuture<?> addToQueue(HiveSplit split)
    {
        queue.add(split);
        // Adding never blocks, so the returned future is already complete.
        return immediateVoidFuture();
    }

    @Override
    public ListenableFuture<?> addToQueue(List<? extends HiveSplit> splits)
    {
        queue.addAll(splits);
        return immediateVoidFuture();
    }

    /**
     * A failed or closed source drops the splits it still holds.
     */
    @Override
    protected void finish()
    {
        // When the source ended normally, the queued splits are kept so they can still be handed
        // out.
        if (stateReference.get().getKind() != StateKind.NO_MORE_SPLITS) {
            queue.clear();
        }
    }

    @Override
    public CompletableFuture<ConnectorSplitBatch> getNextBatch(int maxSize)
    {
        // A recorded failure takes precedence over any splits still queued.
        Optional<CompletableFuture<ConnectorSplitBatch>> failed = getFailedFuture();
        if (failed.isPresent()) {
            return failed.get();
        }
        List<ConnectorSplit> splits = new ArrayList<>();
        // Takes at most maxSize splits: with 5 queued and maxSize 2, successive calls return 2, 2
        // and 1, and only the last can report finished. A maxSize of zero or less returns an empty
        // batch.
        while (splits.size() < maxSize && !queue.isEmpty()) {
            splits.add(queue.poll());
        }
        return CompletableFuture.completedFuture(new ConnectorSplitBatch(splits, isFinished()));
    }

    @Override
    public boolean isFinished()
    {
        // Before noMoreSplits this stays false even with an empty queue, so callers keep asking.
        return isNoMoreSplits() && queue.isEmpty();
    }
}
