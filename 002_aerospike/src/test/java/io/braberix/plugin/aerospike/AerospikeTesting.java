/*
 * Test helpers that drive a connector in the order the engine uses: plugin factory, metadata, page
 * sink, then splits and cursors. Records can also be written and read straight through an
 * Aerospike client, bypassing the connector. Every metadata, sink, split and record-set call
 * shares one transaction handle. Reads apply the constraint through applyFilter, drain every
 * split, and sort the rows so tests can compare them with fixed lists.
 */
package io.braberix.plugin.aerospike;

import com.aerospike.client.AerospikeClient;
import com.aerospike.client.Bin;
import com.aerospike.client.Key;
import com.aerospike.client.Value;
import com.aerospike.client.policy.WritePolicy;
import com.google.common.collect.Iterables;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.braberix.spi.Page;
import io.braberix.spi.block.Block;
import io.braberix.spi.connector.ColumnHandle;
import io.braberix.spi.connector.ColumnMetadata;
import io.braberix.spi.connector.Connector;
import io.braberix.spi.connector.ConnectorInsertTableHandle;
import io.braberix.spi.connector.ConnectorMetadata;
import io.braberix.spi.connector.ConnectorOutputTableHandle;
import io.braberix.spi.connector.ConnectorPageSink;
import io.braberix.spi.connector.ConnectorSession;
import io.braberix.spi.connector.ConnectorSplit;
import io.braberix.spi.connector.ConnectorSplitSource;
import io.braberix.spi.connector.ConnectorTableHandle;
import io.braberix.spi.connector.ConnectorTableMetadata;
import io.braberix.spi.connector.ConnectorTransactionHandle;
import io.braberix.spi.connector.RecordCursor;
import io.braberix.spi.connector.SchemaTableName;
import io.braberix.spi.predicate.Domain;
import io.braberix.spi.predicate.TupleDomain;
import io.braberix.spi.type.Type;
import io.braberix.stubs.aerospike.AerospikeStandInServer;
import io.braberix.testing.TestingConnectorContext;
import io.braberix.testing.TestingConnectorSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Drives a connector as the engine does: catalog config, sessions, CREATE TABLE AS / INSERT
 * through the page sink, and reads through splits, record sets and cursors.
 */
final class AerospikeTesting {
    /**
     * One empty handle serves as the transaction for every call in the tests.
     */
    static final ConnectorTransactionHandle TRANSACTION = new ConnectorTransactionHandle() {};

    private AerospikeTesting() {}

    /**
     * A connector of the server, with "property=value" config on top of its host list.
     */
    static Connector connector(AerospikeStandInServer server, String... properties) {
        // The map is mutable so the extra properties can add keys or override the host list.
        Map<String, String> config = new HashMap<>(Map.of("aerospike.hostlist", "127.0.0.1:" + server.getPort()));
        // Each property is split at its first '=' only, so a value may contain '='. A property
        // with no '=' fails with an index error.
        Arrays.stream(properties).map(property -> property.split("=", 2)).forEach(kv -> config.put(kv[0], kv[1]));
        // The plugin must expose exactly one factory; getOnlyElement throws otherwise.
        return Iterables.getOnlyElement(new AerospikePlugin().getConnectorFactories())
                .create("aerospike", config, new TestingConnectorContext());
    }

    static ConnectorSession session(Connector connector, Map<String, Object> values) {
        // The session's Aerospike credentials come from values, keyed by the session property
        // names.
        return new TestingConnectorSession("user", connector.getSessionProperties(), values);
    }

    /**
     * Puts records straight through a client: bins given as name, value, name, value ...
     */
    static void put(AerospikeStandInServer server, String namespace, String set, Object key, Object... bins) {
        WritePolicy policy = new WritePolicy();
        // sendKey stores the user key with the record, so reads can return it as the key column.
        policy.sendKey = true;
        try (AerospikeClient client = new AerospikeClient(null, "127.0.0.1", server.getPort())) {
            // Bins come in name/value pairs. A trailing odd element is dropped by the integer
            // division, and a name that is not a String fails the cast.
            client.put(policy, new Key(namespace, set, Value.get(key)), IntStream.range(0, bins.length / 2)
                    .mapToObj(i -> new Bin((String) bins[2 * i], bins[2 * i + 1])).toArray(Bin[]::new));
        }
    }

    static Map<String, Object> get(AerospikeStandInServer server, String namespace, String set, Object key) {
        try (AerospikeClient client = new AerospikeClient(null, "127.0.0.1", server.getPort())) {
            // The record must exist; the helper returns its bins map directly.
            return client.get(null, new Key(namespace, set, Value.get(key))).bins;
        }
    }

    static void createTableAs(Connector connector, ConnectorSession session, String table, List<ColumnMetadata> columns,
            Object[]... rows) {
        ConnectorMetadata metadata = connector.getMetadata(TRANSACTION);
        ConnectorOutputTableHandle handle = metadata.beginCreateTable(session, new ConnectorTableMetadata(name(table), columns));
        // The fragments the sink returns go to finishCreateTable, which completes the table begun
        // by beginCreateTable.
        metadata.finishCreateTable(session, handle, write(connector.getPageSinkProvider().createPageSink(TRANSACTION, session, handle), rows));
    }

    static void insert(Connector connector, ConnectorSession session, String table, Object[]... rows) {
        ConnectorMetadata metadata = connector.getMetadata(TRANSACTION);
        // Unlike createTableAs, insert needs the table to exist already, since it starts from
        // getTableHandle.
        ConnectorInsertTableHandle handle = metadata.beginInsert(session, metadata.getTableHandle(session, name(table)));
        metadata.finishInsert(session, handle, write(connector.getPageSinkProvider().createPageSink(TRANSACTION, session, handle), rows));
    }

    /**
     * The table's handle with the constraint (column name to domain) pushed into it.
     */
    static ConnectorTableHandle handle(Connector connector, ConnectorSession session, String table, Map<String, Domain> constraint) {
        ConnectorMetadata metadata = connector.getMetadata(TRANSACTION);
        ConnectorTableHandle handle = metadata.getTableHandle(session, name(table));
        Map<String, ColumnHandle> handles = metadata.getColumnHandles(session, handle);
        // Column names become handles before the filter is pushed. The connector must return a
        // handle even for an empty constraint, or orElseThrow fails.
        return metadata.applyFilter(session, handle, TupleDomain.withColumnDomains(constraint.entrySet().stream()
                .collect(Collectors.toMap(entry -> handles.get(entry.getKey()), Map.Entry::getValue)))).orElseThrow();
    }

    /**
     * The rows of the table with the given columns, read through every split, sorted by their
     * first column.
     */
    static List<List<Object>> read(Connector connector, ConnectorSession session, String table, List<String> columns,
            Map<String, Domain> constraint) {
        ConnectorTableHandle handle = handle(connector, session, table, constraint);
        // The handles come from the filtered handle, the same one every split and cursor below
        // uses.
        Map<String, ColumnHandle> handles = connector.getMetadata(TRANSACTION).getColumnHandles(session, handle);
        List<ColumnHandle> wanted = columns.stream().map(handles::get).collect(Collectors.toList());
        List<List<Object>> rows = new ArrayList<>();
        ConnectorSplitSource splits = connector.getSplitManager().getSplits(TRANSACTION, session, handle);
        // The source is drained in batches of up to 1000 until it reports it is finished.
        while (!splits.isFinished()) {
            for (ConnectorSplit split : splits.getNextBatch(1000).join().getSplits()) {
                RecordCursor cursor = connector.getRecordSetProvider().getRecordSet(TRANSACTION, session, split, handle, wanted).cursor();
                while (cursor.advanceNextPosition()) {
                    // Each row's values follow the order of the wanted columns.
                    rows.add(IntStream.range(0, wanted.size()).mapToObj(field -> value(cursor, field)).collect(Collectors.toList()));
                }
            }
        }
        // Splits return rows in no fixed order, so rows are sorted by the text of the first
        // column. The order is lexicographic, so "k10" sorts before "k6", and a null first value
        // sorts as "null".
        rows.sort(Comparator.comparing(row -> String.valueOf(row.get(0))));
        return rows;
    }

    static List<Object> row(Object... values) {
        return Arrays.asList(values);
    }

    static ColumnMetadata column(String name, Type type) {
        return new ColumnMetadata(name, type);
    }

    static Slice utf8(String value) {
        return Slices.utf8Slice(value);
    }

    static SchemaTableName name(String table) {
        // The name must read "schema.table"; without a dot, index 1 is out of bounds.
        return new SchemaTableName(table.split("\\.")[0], table.split("\\.")[1]);
    }

    private static Object value(RecordCursor cursor, int field) {
        String type = cursor.getType(field).getDisplayName();
        // Null is checked first. The type display name then picks the getter: boolean, double,
        // varchar or json as UTF-8 text, and getLong for every other type.
        return cursor.isNull(field) ? null : type.equals("boolean") ? cursor.getBoolean(field) : type.equals("double")
                ? cursor.getDouble(field) : type.matches("varchar.*|json") ? cursor.getSlice(field).toStringUtf8() : cursor.getLong(field);
    }

    private static Collection<Slice> write(ConnectorPageSink sink, Object[]... rows) {
        // One page is built column by column, one block per channel from that position in each
        // row. At least one row is needed, and each row must be as long as the first.
        sink.appendPage(new Page(IntStream.range(0, rows[0].length)
                .mapToObj(channel -> Block.of(Arrays.stream(rows).map(row -> row[channel]).toArray())).toArray(Block[]::new)));
        // The sink's fragments are waited for with join before they are returned.
        return sink.finish().join();
    }
}
