/*
 * Answers the engine's metadata calls from live server info and from a per-table column cache.
 * Schema and table listing, and the existence check behind getTableHandle, ask the session for
 * namespaces and sets on each call. Column handles, table metadata and insert handles all read the
 * same cached column list, so they agree on names, types and order. applyFilter turns the engine's
 * constraint into a new table handle that carries bin domains and record keys, which later reads
 * receive on that handle. The create and insert handles give the page sink its column order, and
 * finishing either one evicts the table so the next lookup reloads its columns.
 */
package io.braberix.plugin.aerospike;

import com.aerospike.client.query.KeyRecord;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import io.airlift.slice.Slice;
import io.braberix.plugin.aerospike.config.AerospikeClientConfig;
import io.braberix.spi.connector.ColumnHandle;
import io.braberix.spi.connector.ColumnMetadata;
import io.braberix.spi.connector.ConnectorInsertTableHandle;
import io.braberix.spi.connector.ConnectorMetadata;
import io.braberix.spi.connector.ConnectorOutputTableHandle;
import io.braberix.spi.connector.ConnectorSession;
import io.braberix.spi.connector.ConnectorTableHandle;
import io.braberix.spi.connector.ConnectorTableMetadata;
import io.braberix.spi.connector.SchemaTableName;
import io.braberix.spi.predicate.Domain;
import io.braberix.spi.predicate.TupleDomain;
import io.braberix.spi.statistics.TableStatistics;
import io.braberix.spi.type.Type;
import io.braberix.spi.type.TypeManager;
import io.braberix.spi.type.TypeSignature;
import io.braberix.spi.type.VarcharType;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

/**
 * Schemas are namespaces and tables are their sets, plus the default set for records without one.
 * A table's columns come from its description file "schema.table.json" in the table description
 * directory, else from the bins of its first records; the record key column comes first. Columns
 * are kept for the cache TTL, and dropped when the connector writes to the table.
 */
public class AerospikeMetadata
        implements ConnectorMetadata {
    private final AerospikeSession session;
    private final AerospikeClientConfig config;
    private final TypeManager typeManager;
    /**
     * Filled lazily by loadColumns. Entries expire a fixed time after loading, not after last
     * access. A TTL of zero caches nothing, so every lookup reloads.
     */
    private final LoadingCache<SchemaTableName, List<AerospikeColumnHandle>> columns;

    @Inject
    public AerospikeMetadata(AerospikeSession session, AerospikeClientConfig config, TypeManager typeManager) {
        this.session = session;
        this.config = config;
        this.typeManager = typeManager;
        this.columns = CacheBuilder.newBuilder().expireAfterWrite(config.getCacheTTLMs(), TimeUnit.MILLISECONDS)
                .build(CacheLoader.from(this::loadColumns));
    }

    @Override
    public List<String> listSchemaNames(ConnectorSession connectorSession) {
        return session.getNamespaces();
    }

    @Override
    public List<SchemaTableName> listTables(ConnectorSession connectorSession, Optional<String> schemaName) {
        // With a schema name given, only that namespace is kept, and an unknown name gives an
        // empty list. Each namespace lists its sets plus the configured default set name, so it
        // always shows at least one table.
        return session.getNamespaces().stream().filter(ns -> schemaName.map(ns::equals).orElse(true))
                .flatMap(ns -> Stream.concat(session.getSets(ns).keySet().stream(), Stream.of(config.getDefaultSetName()))
                        .map(set -> new SchemaTableName(ns, set)))
                .collect(Collectors.toList());
    }

    @Override
    public ConnectorTableHandle getTableHandle(ConnectorSession connectorSession, SchemaTableName tableName) {
        // Existence is checked against a fresh server listing, so a set that does not exist yet
        // gets null, meaning table not found. A found table starts with no constraint and no
        // record keys.
        if (!listTables(connectorSession, Optional.of(tableName.getSchemaName())).contains(tableName)) {
            return null;
        }
        return new AerospikeTableHandle(tableName, TupleDomain.all(), List.of());
    }

    @Override
    public Map<String, ColumnHandle> getColumnHandles(ConnectorSession connectorSession, ConnectorTableHandle table) {
        // A LinkedHashMap keeps the cached column order, record key first.
        Map<String, ColumnHandle> handles = new LinkedHashMap<>();
        columns.getUnchecked(((AerospikeTableHandle) table).getSchemaTableName())
                .forEach(column -> handles.put(column.getName(), column));
        return handles;
    }

    @Override
    public ConnectorTableMetadata getTableMetadata(ConnectorSession connectorSession, ConnectorTableHandle table) {
        SchemaTableName name = ((AerospikeTableHandle) table).getSchemaTableName();
        // Only the record key column can be hidden, and only when getRecordKeyHidden is set. The
        // null argument is the column comment.
        return new ConnectorTableMetadata(name, columns.getUnchecked(name).stream()
                .map(column -> new ColumnMetadata(column.getName(), column.getType(), null,
                        config.getRecordKeyHidden() && column.getName().equals(config.getRecordKeyName())))
                .collect(Collectors.toList()));
    }

    /**
     * The row count of a set as the server counts it, when statistics are enabled; none for the
     * default set.
     */
    @Override
    public TableStatistics getTableStatistics(ConnectorSession connectorSession, ConnectorTableHandle table) {
        SchemaTableName name = ((AerospikeTableHandle) table).getSchemaTableName();
        // getSets only has entries for named sets, so looking up the default set's name returns
        // null and gives empty statistics. For example, a set reported with objects=42 gets a row
        // count of 42.
        Long rowCount = config.getEnableStatistics() ? session.getSets(name.getSchemaName()).get(name.getTableName()) : null;
        return rowCount == null ? TableStatistics.empty() : new TableStatistics(OptionalLong.of(rowCount));
    }

    /**
     * Keeps the bin domains that exclude null, for the server to apply (a missing bin never
     * matches there), and the record keys of a record key domain that is a set of values, for a
     * batch read.
     */
    @Override
    public Optional<ConnectorTableHandle> applyFilter(ConnectorSession connectorSession, ConnectorTableHandle table,
            TupleDomain<ColumnHandle> constraint) {
        Map<ColumnHandle, Domain> bins = new HashMap<>();
        List<Object> primaryKeys = List.of();
        // A none constraint has no domain map and is treated here as having no domains, so nothing
        // is pushed down for it.
        for (Map.Entry<ColumnHandle, Domain> entry : constraint.getDomains().orElse(Map.of()).entrySet()) {
            Domain domain = entry.getValue();
            if (domain.isNullAllowed()) {
                continue;
            }
            // The key column is matched by the configured record key name and never becomes a bin
            // filter.
            if (!((AerospikeColumnHandle) entry.getKey()).getName().equals(config.getRecordKeyName())) {
                bins.put(entry.getKey(), domain);
            }
            else if (domain.getValues().isDiscreteSet()) {
                primaryKeys = domain.getValues().getDiscreteSet().stream()
                        .map(value -> value instanceof Slice ? ((Slice) value).toStringUtf8() : value)
                        .collect(Collectors.toList());
            }
        }
        // Only the table name is taken from the incoming handle, so the bins and keys built here
        // replace any it carried rather than merging with them.
        return Optional.of(new AerospikeTableHandle(((AerospikeTableHandle) table).getSchemaTableName(),
                TupleDomain.withColumnDomains(bins), primaryKeys));
    }

    @Override
    public ConnectorOutputTableHandle beginCreateTable(ConnectorSession connectorSession,
            ConnectorTableMetadata tableMetadata) {
        // Columns are taken as declared, and nothing is sent to the server at this point.
        return new AerospikeOutputTableHandle(tableMetadata.getTable(), tableMetadata.getColumns().stream()
                .map(column -> new AerospikeColumnHandle(column.getName(), column.getType()))
                .collect(Collectors.toList()));
    }

    /**
     * The sink sends no fragments: its records are written already.
     */
    @Override
    public void finishCreateTable(ConnectorSession connectorSession, ConnectorOutputTableHandle table,
            Collection<Slice> fragments) {
        // Evicting the entry makes the next lookup reload columns. Without a description file,
        // they then come from the records the sink wrote.
        columns.invalidate(((AerospikeOutputTableHandle) table).getSchemaTableName());
    }

    @Override
    public ConnectorInsertTableHandle beginInsert(ConnectorSession connectorSession, ConnectorTableHandle table) {
        SchemaTableName name = ((AerospikeTableHandle) table).getSchemaTableName();
        // The handle carries the cached columns in their current order, record key first, and that
        // order is the page channel order the sink reads.
        return new AerospikeInsertTableHandle(name, columns.getUnchecked(name));
    }

    @Override
    public void finishInsert(ConnectorSession connectorSession, ConnectorInsertTableHandle table,
            Collection<Slice> fragments) {
        columns.invalidate(((AerospikeInsertTableHandle) table).getSchemaTableName());
    }

    /**
     * Builds one table's column list. The LinkedHashMap keeps insertion order: the record key
     * first, then the description columns in file order, or else the bins in the order first seen
     * across the sampled records. Because putIfAbsent is used, the first record holding a bin
     * decides its type; for example, a bin seen as a Long and later as a String stays BIGINT.
     */
    private List<AerospikeColumnHandle> loadColumns(SchemaTableName table) {
        Map<String, Type> types = new LinkedHashMap<>();
        String keyName = config.getRecordKeyName();
        // Holds the first place for the record key column; a null type is filled in below.
        types.put(keyName, null);
        // Schema and table are joined with a dot: namespace test with set users reads
        // test.users.json from the description directory.
        File description = new File(config.getTableDescDir(), table.getSchemaName() + "." + table.getTableName() + ".json");
        if (description.exists()) {
            try {
                // Expects a top-level "columns" array of objects with "name" and "type", where
                // type is an engine type signature such as bigint or varchar. An entry named like
                // the record key overwrites its null placeholder but keeps the first position.
                for (JsonNode column : new ObjectMapper().readTree(description).get("columns")) {
                    types.put(column.get("name").asText(),
                            typeManager.getType(TypeSignature.parseTypeSignature(column.get("type").asText())));
                }
            }
            catch (IOException e) {
                // Read and parse failures are rethrown unchecked so they can pass out of the cache
                // loader.
                throw new UncheckedIOException(e);
            }
        }
        else {
            for (KeyRecord record : session.sampleRecords(table)) {
                // userKey is null for records whose key was not stored with them, so such records
                // cannot type the key column.
                if (record.key.userKey != null) {
                    // Map.putIfAbsent treats a key mapped to null as absent. The null placeholder
                    // is therefore replaced by the first stored key's type, still in first
                    // position.
                    types.putIfAbsent(keyName, AerospikeSession.getBinType(record.key.userKey.getObject()));
                }
                record.record.bins.forEach((bin, value) -> types.putIfAbsent(bin, AerospikeSession.getBinType(value)));
            }
        }
        // The same null-as-absent rule applies here. If neither the file nor any sampled record
        // typed the key, it becomes VARCHAR; an empty set, for example, yields a single VARCHAR
        // key column.
        types.putIfAbsent(keyName, VarcharType.VARCHAR);
        return types.entrySet().stream().map(entry -> new AerospikeColumnHandle(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
    }
}
