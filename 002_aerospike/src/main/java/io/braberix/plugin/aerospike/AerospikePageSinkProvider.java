/*
 * Creates an AerospikePageSink for both output-table handles and insert handles. Each overload
 * checks the handle's concrete type, then passes the injected client session, the per-query
 * connector session, and the handle's table name and columns to a new sink.
 */
package io.braberix.plugin.aerospike;

import com.google.common.base.Preconditions;

import io.braberix.spi.connector.ConnectorInsertTableHandle;
import io.braberix.spi.connector.ConnectorOutputTableHandle;
import io.braberix.spi.connector.ConnectorPageSink;
import io.braberix.spi.connector.ConnectorPageSinkProvider;
import io.braberix.spi.connector.ConnectorSession;
import io.braberix.spi.connector.ConnectorTransactionHandle;

import java.util.Objects;

import javax.inject.Inject;

public class AerospikePageSinkProvider
        implements ConnectorPageSinkProvider {
    private final AerospikeSession session;

    @Inject
    public AerospikePageSinkProvider(AerospikeSession session) {
        // The single injected session is shared by every sink this provider creates.
        this.session = Objects.requireNonNull(session, "session is null");
    }

    @Override
    public ConnectorPageSink createPageSink(ConnectorTransactionHandle transactionHandle, ConnectorSession session,
            ConnectorOutputTableHandle outputTableHandle) {
        Objects.requireNonNull(outputTableHandle, "outputTableHandle is null");
        // Fails with IllegalArgumentException when the handle belongs to another connector.
        Preconditions.checkArgument(outputTableHandle instanceof AerospikeOutputTableHandle,
                "outputTableHandle is not an instance of AerospikeOutputTableHandle");
        final AerospikeOutputTableHandle handle = (AerospikeOutputTableHandle) outputTableHandle;
        // The parameter named session shadows the field: this.session is the injected client
        // session, while session is the query's connector session that supplies auth details.
        return new AerospikePageSink(this.session, session, handle.getSchemaTableName(), handle.getColumns());
    }

    @Override
    public ConnectorPageSink createPageSink(ConnectorTransactionHandle transactionHandle, ConnectorSession session,
            ConnectorInsertTableHandle insertTableHandle) {
        Objects.requireNonNull(insertTableHandle, "insertTableHandle is null");
        // Same concrete-type check as the output overload, applied to insert handles.
        Preconditions.checkArgument(insertTableHandle instanceof AerospikeInsertTableHandle,
                "insertTableHandle is not an instance of AerospikeInsertTableHandle");
        final AerospikeInsertTableHandle handle = (AerospikeInsertTableHandle) insertTableHandle;
        return new AerospikePageSink(this.session, session, handle.getSchemaTableName(), handle.getColumns());
    }
}
