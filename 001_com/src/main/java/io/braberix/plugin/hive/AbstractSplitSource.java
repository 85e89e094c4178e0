/*
 * Tracks a split source's lifecycle in a shared atomic State. It starts INITIAL and moves once to
 * NO_MORE_SPLITS or FAILED, or to CLOSED from INITIAL or NO_MORE_SPLITS. Subclasses supply
 * queueing through addToQueue and a finish hook, which runs only when the requested transition
 * succeeds. Readers check the state through getFailedFuture and isNoMoreSplits.
 */
package io.braberix.plugin.hive;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;

import io.airlift.concurrent.MoreFutures;
import io.braberix.spi.connector.ConnectorSplitSource;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AbstractSplitSource<E>
        implements ConnectorSplitSource
{
    /**
     * Add data to the split queue
     *
     * @param dataToQueue data will be added to the split queue
     * @return future result
     */
    public abstract ListenableFuture<?> addToQueue(E dataToQueue);

    public abstract ListenableFuture<?> addToQueue(List<? extends E> dataToQueue);

    protected abstract void finish();

    /**
     * Passed in through the constructor, so the subclass reads and updates the same lifecycle
     * state.
     */
    protected final AtomicReference<State> stateReference;

    public static class State
    {
        private final StateKind kind;
        private final Throwable throwable;

        private State(StateKind kind, Throwable throwable)
        {
            this.kind = kind;
            this.throwable = throwable;
        }

        public StateKind getKind()
        {
            return kind;
        }

        public Throwable getThrowable()
        {
            // Only FAILED states carry a throwable; calling this on any other kind throws
            // IllegalStateException.
            Preconditions.checkState(throwable != null);
            return throwable;
        }

        public static State initial()
        {
            return new State(StateKind.INITIAL, null);
        }

        public static State noMoreSplits()
        {
            return new State(StateKind.NO_MORE_SPLITS, null);
        }

        public static State failed(Throwable throwable)
        {
            return new State(StateKind.FAILED, throwable);
        }

        public static State closed()
        {
            return new State(StateKind.CLOSED, null);
        }
    }

    public enum StateKind
    {
        INITIAL, NO_MORE_SPLITS, FAILED, CLOSED
    }

    protected AbstractSplitSource(AtomicReference<State> stateReference)
    {
        this.stateReference = Objects.requireNonNull(stateReference, "stateReference is null");
    }

    public void noMoreSplits()
    {
        // Only an INITIAL source moves to NO_MORE_SPLITS, and finish runs only when setIf returns
        // true. A repeat call, or one after a failure or close, does nothing.
        if (HiveUtil.setIf(stateReference, State.noMoreSplits(), state -> state.getKind() == StateKind.INITIAL)) {
            finish();
        }
    }

    public void fail(Throwable e)
    {
        // As with noMoreSplits, the first terminal transition wins, so a failure reported after
        // no-more-splits or close is dropped.
        if (HiveUtil.setIf(stateReference, State.failed(e), state -> state.getKind() == StateKind.INITIAL)) {
            finish();
        }
    }

    public Optional<CompletableFuture<ConnectorSplitBatch>> getFailedFuture()
    {
        State state = stateReference.get();
        // A failed state yields a future completed exceptionally with the stored throwable; every
        // other kind yields empty.
        if (state.getKind() == StateKind.FAILED) {
            return Optional.of(MoreFutures.failedFuture(state.getThrowable()));
        }
        return Optional.empty();
    }

    @Override
    public void close()
    {
        // A FAILED or already CLOSED source is left as it is, so closing keeps any recorded
        // failure.
        if (HiveUtil.setIf(stateReference, State.closed(), state -> state.getKind() == StateKind.INITIAL || state.getKind() == StateKind.NO_MORE_SPLITS)) {
            finish();
        }
    }

    protected boolean isNoMoreSplits()
    {
        boolean noMoreSplits;
        // FAILED has no case here and falls to the default, so it throws
        // UnsupportedOperationException.
        switch (stateReference.get().getKind()) {
            case INITIAL:
                noMoreSplits = false;
                break;
            case NO_MORE_SPLITS:
                noMoreSplits = true;
                break;
            case CLOSED:
                throw new IllegalStateException("HiveSplitSource is already closed");
            default:
                throw new UnsupportedOperationException();
        }
        return noMoreSplits;
    }
}
