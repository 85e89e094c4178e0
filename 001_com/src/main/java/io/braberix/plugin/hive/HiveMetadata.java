package io.braberix.plugin.hive;

import com.google.common.collect.ImmutableMap;

import io.airlift.json.JsonCodec;
import io.airlift.units.Duration;
import io.braberix.plugin.hive.authentication.HiveIdentity;
import io.braberix.plugin.hive.metastore.Partition;
import io.braberix.plugin.hive.metastore.SemiTransactionalHiveMetastore;
import io.braberix.plugin.hive.metastore.Table;
import io.braberix.plugin.hive.security.AccessControlMetadata;
import io.braberix.plugin.hive.statistics.HiveStatisticsProvider;
import io.braberix.spi.PrestoException;
import io.braberix.spi.connector.ColumnHandle;
import io.braberix.spi.connector.ConnectorMetadata;
import io.braberix.spi.connector.ConnectorSession;
import io.braberix.spi.connector.ConnectorTableHandle;
import io.braberix.spi.connector.ConnectorTableMetadata;
import io.braberix.spi.connector.SchemaTableName;
import io.braberix.spi.connector.TableNotFoundException;
import io.braberix.spi.type.TypeManager;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

import org.apache.hadoop.fs.Path;
import org.joda.time.DateTimeZone;

import static io.braberix.spi.StandardErrorCode.NOT_SUPPORTED;

/**
 * The Hive connector's metadata over one metastore transaction. The hooks are where a subclass
 * adds table properties, chooses table paths, reports table details and checks the time zone of
 * writes.
 */
public abstract class HiveMetadata
        implements ConnectorMetadata
{
    private static final String AVRO_SCHEMA_URL_KEY = "avro.schema.url";

    protected final SemiTransactionalHiveMetastore metastore;
    protected final HdfsEnvironment hdfsEnvironment;
    protected final TypeManager typeManager;
    protected final LocationService locationService;
    protected final TypeTranslator typeTranslator;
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
        return metastore.getAllDatabases();
    }

    @Override
    public Map<String, ColumnHandle> getColumnHandles(ConnectorSession session, ConnectorTableHandle tableHandle)
    {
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
        if (table.getParameters().containsKey(AVRO_SCHEMA_URL_KEY) || table.getStorage().getSerdeParameters().containsKey(AVRO_SCHEMA_URL_KEY)) {
            throw new PrestoException(NOT_SUPPORTED, "ALTER TABLE not supported when Avro schema url is set");
        }
    }

    /**
     * A new partition of the table for the update, stored as the table is.
     */
    protected Partition buildPartitionObject(ConnectorSession session, Table table, PartitionUpdate partitionUpdate)
    {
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
        return metastore.getTable(new HiveIdentity(session), name.getSchemaName(), name.getTableName()).orElseThrow(() -> new TableNotFoundException(name));
    }

    protected abstract void addExtendedProperties(ConnectorSession session, ConnectorTableMetadata tableMetadata);

    protected abstract Path getPath(HdfsEnvironment.HdfsContext context, String location, Boolean external);

    protected abstract void dogetTableMetadataProperties(ConnectorSession session, ImmutableMap.Builder<String, Object> properties, SchemaTableName tableName);

    protected abstract void getValue(ImmutableMap.Builder<String, Object> properties, String key, OptionalLong value);

    protected abstract void verifyJvmTimeZone();
}
