// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.connector;

import java.util.List;

public interface ConnectorRecordSetProvider
{
    RecordSet getRecordSet(ConnectorTransactionHandle transaction, ConnectorSession session, ConnectorSplit split, ConnectorTableHandle table, List<? extends ColumnHandle> columns);
}
