/*
 * Implements the Hive connector's metadata over one metastore transaction. Reads go through the
 * session's HiveIdentity, and createTable turns the engine's table properties into a metastore
 * Table. Subclasses supply the abstract hooks, which createTable and getTableMetadata call at
 * fixed points. Methods that go through getTable look the table up again on each call, so a table
 * dropped since planning fails with TableNotFoundException.
 */
package io.braberix.plugin.hive;

import com.google.common.collect.ImmutableMap;

import io.airlift.json.JsonCodec;
import io.airlift.units.Duration;
import io.braberix.plugin.hive.authentication.HiveIdentity;
import io.braberix.plugin.hive.metastore.Column;
import io.braberix.plugin.hive.metastore.Partition;
import io.braberix.plugin.hive.metastore.SemiTransactionalHiveMetastore;
import io.braberix.plugin.hive.metastore.SortingColumn;
import io.braberix.plugin.hive.metastore.Storage;
import io.braberix.plugin.hive.metastore.StorageFormat;
import io.braberix.plugin.hive.metastore.Table;
import io.braberix.plugin.hive.security.AccessControlMetadata;
import io.braberix.plugin.hive.statistics.HiveStatisticsProvider;
import io.braberix.spi.PrestoException;
import io.braberix.spi.connector.ColumnHandle;
import io.braberix.spi.connector.ColumnMetadata;
import io.braberix.spi.connector.ConnectorMetadata;
import io.braberix.spi.connector.ConnectorSession;
import io.braberix.spi.connector.ConnectorTableHandle;
import io.braberix.spi.connector.ConnectorTableMetadata;
import io.braberix.spi.connector.SchemaTableName;
import io.braberix.spi.connector.TableNotFoundException;
import io.braberix.spi.type.TypeManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.metastore.api.hive_metastoreConstants;
import org.joda.time.DateTimeZone;

import static com.google.common.collect.ImmutableList.toImmutableList;
import static io.braberix.plugin.hive.HiveBucketProperty.BucketingVersion.BUCKETING_V1;
import static io.braberix.plugin.hive.HiveColumnHandle.ColumnType.PARTITION_KEY;
import static io.braberix.plugin.hive.HiveTableProperties.BUCKETED_BY;
import static io.braberix.plugin.hive.HiveTableProperties.BUCKET_COUNT;
import static io.braberix.plugin.hive.HiveTableProperties.EXTERNAL;
import static io.braberix.plugin.hive.HiveTableProperties.FORMAT;
import static io.braberix.plugin.hive.HiveTableProperties.LOCATION;
import static io.braberix.plugin.hive.HiveTableProperties.PARTITIONED_BY;
import static io.braberix.plugin.hive.HiveTableProperties.SORTED_BY;
import static io.braberix.plugin.hive.HiveTableProperties.TRANSACTIONAL;
import static io.braberix.spi.StandardErrorCode.ALREADY_EXISTS;
import static io.braberix.spi.StandardErrorCode.NOT_SUPPORTED;
import static org.apache.hadoop.hive.metastore.TableType.EXTERNAL_TABLE;
import static org.apache.hadoop.hive.metastore.TableType.MANAGED_TABLE;

/**
 * The Hive connector's metadata over one metastore transaction. The hooks are where a subclass
 * adds table properties, chooses table paths, reports table details and checks the time zone of
 * writes.
 */
public abstract class HiveMetadata
        implements ConnectorMetadata
{
    /**
     * The key under which an Avro schema URL can appear in table parameters or in serde
     * parameters.
     */
    private static final String AVRO_SCHEMA_URL_KEY = "avro.schema.url";

    /**
     * Shared with subclasses. All reads and the table create go through this one transaction,
     * which commit or rollback ends.
     */
    protected final SemiTransactionalHiveMetastore metastore;
    protected final HdfsEnvironment hdfsEnvironment;
    protected final TypeManager typeManager;
    protected final LocationService locationService;
    protected final TypeTranslator typeTranslator;
    /**
     * Written into each new partition's parameters.
     */
    protected final String prestoVersion;

    public HiveMetadata(SemiTransactionalHiveMetastore metastore, HdfsEnvironment hdfsEnvironment, HivePartitionManager partitionManager, DateTimeZone timeZone,
            boolean allowCorruptWritesForTesting, boolean writesToNonManagedTablesEnabled, boolean createsOfNonManagedTablesEnabled, boolean translateHiveViews,
            boolean tableCreatesWithLocationAllowed, TypeManager typeManager, LocationService locationService, JsonCodec<PartitionUpdate> partitionUpdateCodec,
            TypeTranslator typeTranslator, String prestoVersion, HiveStatisticsProvider hiveStatisticsProvider, AccessControlMetadata accessControlMetadata,
            boolean autoVacuumEnabled, int vacuumDeltaNumThreshold, double vacuumDeltaPercentThreshold, ScheduledExecutorService vacuumExecutorService,
            Optional<Duration> vacuumCollectorInterval, ScheduledExecutorService hiveMetastoreClientService, boolean translateViewDefinition, boolean useMappedUserForHdfs)
    {
        this.metastore = metastore;
        this.hdfsEnvironment = hdfsEnvironment;
        this.typeManager = typeManager;
        this.locationService = locationService;
        this.typeTranslator = typeTranslator;
        this.prestoVersion = prestoVersion;
    }

    @Override
    public List<String> listSchemaNames(ConnectorSession session)
    {
        // Schema names are the metastore's database names.
        return metastore.getAllDatabases();
    }

    @Override
    public HiveTableHandle getTableHandle(ConnectorSession session, SchemaTableName tableName)
    {
        // Returns null rather than throwing when the table is absent. The handle keeps the table
        // parameters and only the partition-key columns, in the order hiveColumnHandles gives
        // them.
        return metastore.getTable(new HiveIdentity(session), tableName.getSchemaName(), tableName.getTableName())
                .map(table -> new HiveTableHandle(tableName.getSchemaName(), tableName.getTableName(), Optional.of(table.getParameters()),
                        HiveUtil.hiveColumnHandles(table).stream().filter(column -> column.getColumnType() == PARTITION_KEY).collect(toImmutableList())))
                .orElse(null);
    }

    /**
     * The table's columns, and its details as the table-metadata hook gives them.
     */
    @Override
    public ConnectorTableMetadata getTableMetadata(ConnectorSession session, ConnectorTableHandle tableHandle)
    {
        SchemaTableName name = ((HiveTableHandle) tableHandle).getSchemaTableName();
        // Columns are read from the stored table, not from the handle, so each call sees the
        // current metastore definition.
        List<ColumnMetadata> columns = HiveUtil.hiveColumnHandles(getTable(session, name)).stream()
                .map(column -> new ColumnMetadata(column.getName(), typeManager.getType(column.getTypeSignature())))
                .collect(toImmutableList());
        ImmutableMap.Builder<String, Object> properties = ImmutableMap.builder();
        // The hook writes into the shared builder. ImmutableMap.Builder.build throws
        // IllegalArgumentException if the same key is put twice.
        dogetTableMetadataProperties(session, properties, name);
        return new ConnectorTableMetadata(name, columns, properties.build());
    }

    /**
     * Creates the table after the extended-properties hook has filled in the bucketing; a given
     * location goes through the path hook, which checks and creates it.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void createTable(ConnectorSession session, ConnectorTableMetadata tableMetadata, boolean ignoreExisting)
    {
        SchemaTableName name = tableMetadata.getTable();
        HiveIdentity identity = new HiveIdentity(session);
        // Checked before any hook runs, so an existing table triggers no side effect such as
        // resolving a location.
        if (metastore.getTable(identity, name.getSchemaName(), name.getTableName()).isPresent()) {
            if (ignoreExisting) {
                return;
            }
            throw new PrestoException(ALREADY_EXISTS, "Table already exists: " + name);
        }
        // Must run before the property map is read below, since the reads after it see whatever
        // the hook put in.
        addExtendedProperties(session, tableMetadata);
        Map<String, Object> properties = tableMetadata.getProperties();
        // Unboxing throws NullPointerException if the property is missing, and the same holds for
        // TRANSACTIONAL below.
        boolean external = (Boolean) properties.get(EXTERNAL);
        // With no location property, an empty string is stored. With one, the path hook receives
        // the location and the external flag, and its result is stored.
        String location = Optional.ofNullable((String) properties.get(LOCATION))
                .map(path -> getPath(new HdfsEnvironment.HdfsContext(session, name.getSchemaName(), name.getTableName()), path, external).toString())
                .orElse("");
        List<String> partitionedBy = (List<String>) properties.get(PARTITIONED_BY);
        // partitioningBy splits the columns into data columns (false) and partition columns
        // (true), and both lists exist even when empty. Partition keys keep the table's column
        // order, not the order of partitioned_by. Example: columns a, ds, b with partitioned_by
        // [ds] give false to [a, b] and true to [ds].
        Map<Boolean, List<Column>> columns = tableMetadata.getColumns().stream()
                .map(column -> new Column(column.getName(), HiveType.toHiveType(typeTranslator, column.getType()), Optional.ofNullable(column.getComment())))
                .collect(Collectors.partitioningBy(column -> partitionedBy.contains(column.getName())));
        List<String> bucketedBy = (List<String>) properties.get(BUCKETED_BY);
        // An empty bucketed_by means no bucketing, whatever bucket_count and sorted_by hold.
        // Otherwise the bucketing is recorded as version 1, and the unboxed bucket count must be
        // present.
        Optional<HiveBucketProperty> bucketProperty = bucketedBy.isEmpty() ? Optional.empty()
                : Optional.of(new HiveBucketProperty(bucketedBy, BUCKETING_V1, (Integer) properties.get(BUCKET_COUNT), (List<SortingColumn>) properties.get(SORTED_BY)));
        // The format name is upper-cased with the English locale, so the match does not depend on
        // the default locale. An unknown name makes valueOf throw IllegalArgumentException.
        HiveStorageFormat format = HiveStorageFormat.valueOf(((String) properties.get(FORMAT)).toUpperCase(Locale.ENGLISH));
        Storage storage = Storage.builder()
                .setStorageFormat(StorageFormat.create(format.getSerDe(), format.getInputFormat(), format.getOutputFormat()))
                .setLocation(location)
                .setBucketProperty(bucketProperty)
                .setSerdeParameters(Map.of())
                .build();
        // A mutable map, since zero, one or two entries are added.
        Map<String, String> parameters = new HashMap<>();
        if (external) {
            // Marks the table external in its parameters as well as in the table type passed
            // below.
            parameters.put("EXTERNAL", "TRUE");
        }
        // A missing transactional property throws NullPointerException on unboxing, and true adds
        // the metastore's transactional flag.
        if ((Boolean) properties.get(TRANSACTIONAL)) {
            parameters.put(hive_metastoreConstants.TABLE_IS_TRANSACTIONAL, "true");
        }
        // The session user becomes the owner. columns.get(false) supplies the data columns and
        // columns.get(true) the partition keys.
        metastore.createTable(identity, new Table(name.getSchemaName(), name.getTableName(), session.getUser(), (external ? EXTERNAL_TABLE : MANAGED_TABLE).name(),
                columns.get(false), columns.get(true), storage, null, parameters, Optional.empty(), Optional.empty(), 0));
    }

    /**
     * Commits the metastore transaction of the connector's transaction.
     */
    public void commit()
    {
        metastore.commit();
    }

    public void rollback()
    {
        // Ends the metastore transaction without committing it.
        metastore.rollback();
    }

    @Override
    public Map<String, ColumnHandle> getColumnHandles(ConnectorSession session, ConnectorTableHandle tableHandle)
    {
        // Keyed by column name. toImmutableMap throws IllegalArgumentException if two columns
        // share a name.
        return HiveUtil.hiveColumnHandles(getTable(session, ((HiveTableHandle) tableHandle).getSchemaTableName())).stream()
                .collect(ImmutableMap.toImmutableMap(HiveColumnHandle::getName, Function.identity()));
    }

    /**
     * Refuses to change a table whose Avro schema comes from a schema URL, which the table's
     * columns cannot follow.
     */
    protected void failIfAvroSchemaIsSet(ConnectorSession session, HiveTableHandle handle)
    {
        Table table = getTable(session, handle.getSchemaTableName());
        // Both places are checked, since the URL can be set as a table parameter or as a serde
        // parameter.
        if (table.getParameters().containsKey(AVRO_SCHEMA_URL_KEY) || table.getStorage().getSerdeParameters().containsKey(AVRO_SCHEMA_URL_KEY)) {
            throw new PrestoException(NOT_SUPPORTED, "ALTER TABLE not supported when Avro schema url is set");
        }
    }

    /**
     * A new partition of the table for the update, stored as the table is.
     */
    protected Partition buildPartitionObject(ConnectorSession session, Table table, PartitionUpdate partitionUpdate)
    {
        // The location is the update's target path, and the parameters record the version and the
        // session's query id.
        return Partition.builder()
                .setDatabaseName(table.getDatabaseName())
                .setTableName(table.getTableName())
                .setColumns(table.getDataColumns())
                .setValues(HivePartitionManager.extractPartitionValues(partitionUpdate.getName()))
                .setParameters(ImmutableMap.of("presto_version", prestoVersion, "presto_query_id", session.getQueryId()))
                .withStorage(storage -> storage
                        .setStorageFormat(table.getStorage().getStorageFormat())
                        .setLocation(partitionUpdate.getTargetPath().toString())
                        .setBucketProperty(table.getStorage().getBucketProperty())
                        .setSerdeParameters(table.getStorage().getSerdeParameters()))
                .build();
    }

    private Table getTable(ConnectorSession session, SchemaTableName name)
    {
        // Used wherever a table must exist. Its absence becomes TableNotFoundException naming the
        // schema and the table.
        return metastore.getTable(new HiveIdentity(session), name.getSchemaName(), name.getTableName()).orElseThrow(() -> new TableNotFoundException(name));
    }

    /**
     * Called by createTable after the existence check and before any property is read.
     */
    protected abstract void addExtendedProperties(ConnectorSession session, ConnectorTableMetadata tableMetadata);

    /**
     * Called only when a location property is given, along with whether the table is external. The
     * returned path is what gets stored.
     */
    protected abstract Path getPath(HdfsEnvironment.HdfsContext context, String location, Boolean external);

    /**
     * Called by getTableMetadata to add table details to the given builder.
     */
    protected abstract void dogetTableMetadataProperties(ConnectorSession session, ImmutableMap.Builder<String, Object> properties, SchemaTableName tableName);

    protected abstract void getValue(ImmutableMap.Builder<String, Object> properties, String key, OptionalLong value);

    protected abstract void verifyJvmTimeZone();
}
