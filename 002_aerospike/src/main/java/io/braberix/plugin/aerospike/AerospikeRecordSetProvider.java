/*
 * Read entry point called by the engine. It casts the generic split, table and column handles to
 * this connector's types and wraps them, together with the injected client session, in an
 * AerospikeRecordSet.
 */
package io.braberix.plugin.aerospike;

import com.google.common.base.MoreObjects;

import io.airlift.log.Logger;
import io.braberix.spi.connector.ColumnHandle;
import io.braberix.spi.connector.ConnectorRecordSetProvider;
import io.braberix.spi.connector.ConnectorSession;
import io.braberix.spi.connector.ConnectorSplit;
import io.braberix.spi.connector.ConnectorTableHandle;
import io.braberix.spi.connector.ConnectorTransactionHandle;
import io.braberix.spi.connector.RecordSet;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class AerospikeRecordSetProvider
        implements ConnectorRecordSetProvider {
    private static final Logger log = Logger.get(AerospikeRecordSetProvider.class);
    private final String connectorId;
    private final AerospikeSession session;

    @Inject
    public AerospikeRecordSetProvider(AerospikeConnectorId connectorId, AerospikeSession session) {
        // Only the id's string form is kept, for use in toString.
        this.connectorId = Objects.requireNonNull(connectorId, "connectorId is null").toString();
        this.session = Objects.requireNonNull(session, "session is null");
    }

    @Override
    public RecordSet getRecordSet(ConnectorTransactionHandle transactionHandle, ConnectorSession session,
            ConnectorSplit split, ConnectorTableHandle table, List<? extends ColumnHandle> columns) {
        // These casts throw ClassCastException if the engine passes handles from another
        // connector.
        AerospikeSplit aerospikeSplit = (AerospikeSplit) split;
        AerospikeTableHandle tableHandle = (AerospikeTableHandle) table;

        // Column order is preserved, and that order becomes the field indexes the cursor uses.
        List<AerospikeColumnHandle> columnHandles = columns.stream().map(c -> (AerospikeColumnHandle) c)
                .collect(Collectors.toList());

        // The field this.session is the client session; the parameter session is the query's
        // connector session.
        return new AerospikeRecordSet(this.session, session, aerospikeSplit, columnHandles, tableHandle);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("connectorId", this.connectorId)
                .toString();
    }
}
