/*
 * Extends the Hive connector metadata with DDL-style operations on tables, partitions, columns,
 * views and schemas, and with lookups that return plain description maps. Most operations cast the
 * connector handle to HiveTableHandle and run failIfAvroSchemaIsSet. They then turn user-supplied
 * partition values into strings checked against the partition column types, and delegate to the
 * inherited metastore field. Table creation is hooked through addExtendedProperties, which fills
 * in bucketing defaults, and getPath, which prepares the table directory. Adding partitions goes
 * through beginInsert first, so the table passes the same writability checks as an insert and the
 * write is declared before any partition is registered.
 */
package com.huawei.hetu.plugin.hive;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.huawei.hetu.plugin.hive.util.HivePartitionUtil;

import io.airlift.json.JsonCodec;
import io.airlift.log.Logger;
import io.airlift.units.Duration;
import io.braberix.plugin.hive.HdfsEnvironment;
import io.braberix.plugin.hive.HiveACIDWriteType;
import io.braberix.plugin.hive.HiveBasicStatistics;
import io.braberix.plugin.hive.HiveColumnHandle;
import io.braberix.plugin.hive.HiveErrorCode;
import io.braberix.plugin.hive.HiveInsertTableHandle;
import io.braberix.plugin.hive.HiveMetadata;
import io.braberix.plugin.hive.HivePartitionManager;
import io.braberix.plugin.hive.HiveSessionProperties;
import io.braberix.plugin.hive.HiveStorageFormat;
import io.braberix.plugin.hive.HiveTableHandle;
import io.braberix.plugin.hive.HiveType;
import io.braberix.plugin.hive.HiveUtil;
import io.braberix.plugin.hive.HiveWriteUtils;
import io.braberix.plugin.hive.LocationHandle;
import io.braberix.plugin.hive.LocationService;
import io.braberix.plugin.hive.PartitionNotFoundException;
import io.braberix.plugin.hive.PartitionStatistics;
import io.braberix.plugin.hive.PartitionUpdate;
import io.braberix.plugin.hive.TypeTranslator;
import io.braberix.plugin.hive.WriteIdInfo;
import io.braberix.plugin.hive.authentication.HiveIdentity;
import io.braberix.plugin.hive.metastore.BooleanStatistics;
import io.braberix.plugin.hive.metastore.Column;
import io.braberix.plugin.hive.metastore.Database;
import io.braberix.plugin.hive.metastore.DateStatistics;
import io.braberix.plugin.hive.metastore.DecimalStatistics;
import io.braberix.plugin.hive.metastore.DoubleStatistics;
import io.braberix.plugin.hive.metastore.HiveColumnStatistics;
import io.braberix.plugin.hive.metastore.IntegerStatistics;
import io.braberix.plugin.hive.metastore.Partition;
import io.braberix.plugin.hive.metastore.PartitionWithStatistics;
import io.braberix.plugin.hive.metastore.SemiTransactionalHiveMetastore;
import io.braberix.plugin.hive.metastore.SortingColumn;
import io.braberix.plugin.hive.metastore.StorageFormat;
import io.braberix.plugin.hive.metastore.Table;
import io.braberix.plugin.hive.security.AccessControlMetadata;
import io.braberix.plugin.hive.statistics.HiveStatisticsProvider;
import io.braberix.spi.PrestoException;
import io.braberix.spi.StandardErrorCode;
import io.braberix.spi.connector.CatalogSchemaName;
import io.braberix.spi.connector.CatalogSchemaTableName;
import io.braberix.spi.connector.ColumnHandle;
import io.braberix.spi.connector.ColumnMetadata;
import io.braberix.spi.connector.ConnectorSession;
import io.braberix.spi.connector.ConnectorTableHandle;
import io.braberix.spi.connector.ConnectorTableMetadata;
import io.braberix.spi.connector.SchemaTableName;
import io.braberix.spi.connector.TableNotFoundException;
import io.braberix.spi.metastore.model.PartitionEntity;
import io.braberix.spi.predicate.NullableValue;
import io.braberix.spi.type.TimestampType;
import io.braberix.spi.type.Type;
import io.braberix.spi.type.TypeManager;
import io.braberix.spi.type.TypeSignature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.utils.FileUtils;
import org.apache.hadoop.hive.ql.io.AcidUtils;
import org.joda.time.DateTimeZone;

/**
 * Subclass of HiveMetadata that keeps its own copies of three constructor settings, because the
 * insert path here needs them directly.
 */
public class HetuHiveMetadata
        extends HiveMetadata
{
    /**
     * The logger is keyed to HiveMetadata.class, so debug lines from the bucketing helpers appear
     * under the parent class's logger name.
     */
    private static final Logger log = Logger.get(HiveMetadata.class);
    /**
     * session property bucket_count
     */
    private static final String BUCKET_COUNT = "bucket_count";
    /**
     * table property bucketed_by
     */
    private static final String BUCKETED_BY = "bucketed_by";
    /**
     * table property sorted_by
     */
    private static final String SORTED_BY = "sorted_by";
    /**
     * Fallback bucket count, used only when a table gets a non-empty bucketed_by but neither the
     * table, the session nor the config_bucket_count property supplies a count.
     */
    private static final Integer DEFAULT_BUCKET_COUNT = 16;
    /**
     * Property key that may carry a configured bucket count into addExtendedProperties. It is read
     * by fillBucketCount and then removed, so it is never stored as a table property.
     */
    private static final String CONFIG_BUCKET_COUNT = "config_bucket_count";
    /**
     * When true, verifyJvmTimeZone skips the JVM-zone check, so writes may proceed with a storage
     * zone that differs from the JVM default.
     */
    private final boolean allowCorruptWritesForTesting;
    /**
     * Storage time zone compared against DateTimeZone.getDefault() before any write begins.
     */
    private final DateTimeZone timeZone;
    /**
     * Passed to HiveWriteUtils.checkTableIsWritable to decide whether tables that are not managed
     * may be written.
     */
    private final boolean writesToNonManagedTablesEnabled;

    /**
     * Convenience constructor that forwards every argument to the injected constructor, with
     * useMappedUserForHdfs fixed to false.
     */
    public HetuHiveMetadata(SemiTransactionalHiveMetastore metastore,
                            HdfsEnvironment hdfsEnvironment,
                            HivePartitionManager partitionManager,
                            DateTimeZone timeZone,
                            boolean allowCorruptWritesForTesting,
                            boolean writesToNonManagedTablesEnabled,
                            boolean createsOfNonManagedTablesEnabled,
                            boolean translateHiveViews,
                            boolean tableCreatesWithLocationAllowed,
                            TypeManager typeManager,
                            LocationService locationService,
                            JsonCodec<PartitionUpdate> partitionUpdateCodec,
                            TypeTranslator typeTranslator,
                            String prestoVersion,
                            HiveStatisticsProvider hiveStatisticsProvider,
                            AccessControlMetadata accessControlMetadata,
                            boolean autoVacuumEnabled,
                            int vacuumDeltaNumThreshold,
                            double vacuumDeltaPercentThreshold,
                            ScheduledExecutorService vacuumExecutorService,
                            Optional<Duration> vacuumCollectorInterval,
                            ScheduledExecutorService hiveMetastoreClientService,
                            boolean translateViewDefinition)
    {
        this(metastore, hdfsEnvironment, partitionManager, timeZone, allowCorruptWritesForTesting,
                writesToNonManagedTablesEnabled, createsOfNonManagedTablesEnabled, translateHiveViews,
                tableCreatesWithLocationAllowed, typeManager, locationService, partitionUpdateCodec, typeTranslator,
                prestoVersion, hiveStatisticsProvider, accessControlMetadata, autoVacuumEnabled,
                vacuumDeltaNumThreshold, vacuumDeltaPercentThreshold, vacuumExecutorService, vacuumCollectorInterval,
                hiveMetastoreClientService, translateViewDefinition, false);
    }

    /**
     * Injected constructor. All settings go to HiveMetadata; the three values the subclass reads
     * itself are also kept in local fields.
     */
    @Inject
    public HetuHiveMetadata(SemiTransactionalHiveMetastore metastore,
                            HdfsEnvironment hdfsEnvironment,
                            HivePartitionManager partitionManager,
                            DateTimeZone timeZone,
                            boolean allowCorruptWritesForTesting,
                            boolean writesToNonManagedTablesEnabled,
                            boolean createsOfNonManagedTablesEnabled,
                            boolean translateHiveViews,
                            boolean tableCreatesWithLocationAllowed,
                            TypeManager typeManager,
                            LocationService locationService,
                            JsonCodec<PartitionUpdate> partitionUpdateCodec,
                            TypeTranslator typeTranslator,
                            String prestoVersion,
                            HiveStatisticsProvider hiveStatisticsProvider,
                            AccessControlMetadata accessControlMetadata,
                            boolean autoVacuumEnabled,
                            int vacuumDeltaNumThreshold,
                            double vacuumDeltaPercentThreshold,
                            ScheduledExecutorService vacuumExecutorService,
                            Optional<Duration> vacuumCollectorInterval,
                            ScheduledExecutorService hiveMetastoreClientService,
                            boolean translateViewDefinition,
                            boolean useMappedUserForHdfs)
    {
        super(metastore, hdfsEnvironment, partitionManager, timeZone,
                allowCorruptWritesForTesting, writesToNonManagedTablesEnabled,
                createsOfNonManagedTablesEnabled, translateHiveViews,
                tableCreatesWithLocationAllowed, typeManager,
                locationService, partitionUpdateCodec, typeTranslator,
                prestoVersion, hiveStatisticsProvider, accessControlMetadata,
                autoVacuumEnabled, vacuumDeltaNumThreshold, vacuumDeltaPercentThreshold,
                vacuumExecutorService, vacuumCollectorInterval, hiveMetastoreClientService,
                translateViewDefinition, useMappedUserForHdfs);
        // Kept locally because verifyJvmTimeZone and beginInsertUpdateInternal in this class read
        // these values directly rather than through the parent.
        this.allowCorruptWritesForTesting = allowCorruptWritesForTesting;
        this.timeZone = timeZone;
        this.writesToNonManagedTablesEnabled = writesToNonManagedTablesEnabled;
    }

    /**
     * Converts the optional partition spec into ordered Hive values, then hands the column
     * additions, type translator and cascade flag to the metastore in one call.
     */
    public void addColumns(ConnectorSession session, ConnectorTableHandle tableHandle, List<ColumnMetadata> columns, Map<String, Object> partitionDetails, Boolean isCascade)
    {
        HiveTableHandle handle = (HiveTableHandle) tableHandle;
        // An empty partitionDetails map yields an empty value list, which is what the metastore
        // receives when no partition is named.
        List<String> partitionValueList = getPartitionValueList(session, tableHandle, partitionDetails);
        metastore.addColumns(new HiveIdentity(session), handle.getSchemaName(), handle.getTableName(), columns, typeTranslator, partitionValueList, isCascade);
    }

    /**
     * Same flow as addColumns, but the metastore replaces the column list instead of appending to
     * it.
     */
    public void replaceColumns(ConnectorSession session, ConnectorTableHandle tableHandle, List<ColumnMetadata> columns, Map<String, Object> partitionDetails, Boolean isCascade)
    {
        HiveTableHandle hiveTableHandle = (HiveTableHandle) tableHandle;
        List<String> partitionValueList = getPartitionValueList(session, tableHandle, partitionDetails);
        metastore.replaceColumns(new HiveIdentity(session), hiveTableHandle.getSchemaName(), hiveTableHandle.getTableName(), columns, typeTranslator, partitionValueList, isCascade);
    }

    /**
     * Turns a column-to-value map into Hive partition value strings using each partition column's
     * Hive type from the handle. For {region: east} on a table partitioned by a string column
     * region, the result is the single value that getHivePartitionValue produces for "east" with
     * type "string".
     */
    private List<String> getPartitionValueList(ConnectorSession session, ConnectorTableHandle tableHandle, Map<String, Object> partitionDetails)
    {
        // check Avro schema url must not set
        HiveTableHandle handle = (HiveTableHandle) tableHandle;
        // The check runs before the map is inspected, so it applies even when no partition is
        // given.
        failIfAvroSchemaIsSet(session, handle);

        // The list is presized to the number of entries; with zero entries the empty list is
        // returned as is.
        int partitionsCount = partitionDetails.size();
        List<String> partitionValueList = new ArrayList<>(partitionsCount);
        if (partitionsCount > 0) {
            // Maps each partition column name of the handle to its Hive type. Only partition
            // columns are included, so data column names get no type here.
            Map<String, HiveType> hiveColumnDetails = handle.getPartitionColumns()
                    .stream()
                    .collect(Collectors.toMap(HiveColumnHandle::getName, HiveColumnHandle::getHiveType));

            // Values come out in the iteration order of partitionDetails, not in the table's
            // partition column order, so callers must supply an ordered map for multi-column
            // partitions. Every key must name a partition column; otherwise the type lookup is
            // null and toString throws a NullPointerException.
            partitionValueList = partitionDetails.entrySet()
                    .stream()
                    .map(entry -> HivePartitionUtil.getHivePartitionValue(entry.getValue().toString(),
                            hiveColumnDetails.get(entry.getKey()).toString()))
                    .collect(Collectors.toList());
        }
        return partitionValueList;
    }

    /**
     * Returns true for every call, with no session or table input.
     */
    public boolean isConnectorSupportPartition()
    {
        return true;
    }

    /**
     * Fills bucket_count in the mutable properties copy when the table did not set a positive one.
     * A session value wins; otherwise a count is applied only if bucketed_by is already non-empty.
     * Example: bucketed_by [id], no count, no session value, config_bucket_count 32 gives 32;
     * without config_bucket_count it gives 16.
     */
    private void fillBucketCount(ConnectorSession session, Map<String, Object> properties, boolean existsBucketCount)
    {
        Integer bucketCount = null;
        // Reading an unregistered session property can throw, so the failure is logged at debug
        // level and bucketCount stays null.
        try {
            bucketCount = session.getProperty(BUCKET_COUNT, Integer.class);
        }
        catch (Exception e) {
            log.debug("bucket_count is not available in session");
        }
        // A session value of -1 is treated the same as absent.
        boolean sessionBucketCount = bucketCount != null && bucketCount != -1;
        // An explicit positive table bucket_count is never overwritten, not even by the session
        // value.
        if (!existsBucketCount) {
            if (sessionBucketCount) {
                properties.put(BUCKET_COUNT, bucketCount);
            }
            else {
                // set it to the configured or default value if bucket_count is not set explicitly when bucketed_by is set
                if (properties.containsKey(BUCKETED_BY) && ((List<String>) properties.get(BUCKETED_BY)).size() > 0) {
                    if (properties.containsKey(CONFIG_BUCKET_COUNT)) {
                        properties.put(BUCKET_COUNT, properties.get(CONFIG_BUCKET_COUNT));
                    }
                    else {
                        properties.put(BUCKET_COUNT, DEFAULT_BUCKET_COUNT);
                    }
                }
            }
        }
    }

    /**
     * Fills bucketed_by in the properties copy when the table has none, first from the session
     * property and otherwise from the sorted_by column names. Example: a session value " a, b "
     * becomes the list [a, b].
     */
    private void fillBucketColumns(ConnectorSession session, Map<String, Object> properties, boolean existsBucketColumns)
    {
        String bucketColumns = null;
        // Reading an unregistered session property can throw, so the failure is logged and
        // bucketColumns stays null.
        try {
            bucketColumns = session.getProperty(BUCKETED_BY, String.class);
        } catch (Exception e) {
            log.debug("bucketed_by is not available in the session");
        }
        // An empty session string counts as unset, so the sorted_by fallback is tried instead.
        boolean sessionBucketedBy = bucketColumns != null && bucketColumns.length() > 0;
        if (!existsBucketColumns) {
            if (sessionBucketedBy) {
                // The whole string is trimmed, split on commas, and then each piece is trimmed, so
                // spaces around names are dropped. Empty pieces from input such as "a,,b" are kept
                // as empty names.
                String[] columns = bucketColumns.trim().split(",");
                List<String> stringList = new ArrayList<>();
                for (int i = 0; i < columns.length; i++) {
                    columns[i] = columns[i].trim();
                    stringList.add(columns[i]);
                }
                properties.put(BUCKETED_BY, stringList);
            } else if (properties.containsKey(SORTED_BY)) {
                List<SortingColumn> sortingColumns = (List<SortingColumn>) properties.get(SORTED_BY);
                // A null or empty sorted_by list leaves bucketed_by unset, so fillBucketCount will
                // not add a default count either.
                if (sortingColumns != null && sortingColumns.size() > 0) {
                    List<String> stringList = new ArrayList<>();
                    for (SortingColumn column : sortingColumns) {
                        stringList.add(column.getColumnName());
                    }
                    properties.put(BUCKETED_BY, stringList);
                }
            }
        }
    }

    @Override
    protected void addExtendedProperties(ConnectorSession session, ConnectorTableMetadata tableMetadata) {
        Map<String, Object> properties = tableMetadata.getProperties();
        Map<String, Object> extendedProperties = new HashMap<>();
        // Both flags are computed from the original properties before any filling, so values that
        // are filled in later never count as explicitly set by the table.
        boolean existsBucketColumns = properties.containsKey(BUCKETED_BY) &&
                ((List<String>) properties.get(BUCKETED_BY)).size() > 0;
        // A bucket_count of zero or less counts as missing, so fillBucketCount may replace it.
        boolean existsBucketCount = properties.containsKey(BUCKET_COUNT) && ((Integer) properties.get(BUCKET_COUNT)) > 0;
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            extendedProperties.put(entry.getKey(), entry.getValue());
        }
        // Order matters. fillBucketColumns runs first because fillBucketCount only applies the
        // configured or default count when extendedProperties already holds a non-empty
        // bucketed_by. That bucketed_by may come from the session or from sorted_by.
        fillBucketColumns(session, extendedProperties, existsBucketColumns);
        fillBucketCount(session, extendedProperties, existsBucketCount);
        // Removed whether or not fillBucketCount used it, so the internal key never reaches the
        // stored table properties.
        extendedProperties.remove(CONFIG_BUCKET_COUNT);
        tableMetadata.setProperties(extendedProperties);
    }

    @Override
    protected Path getPath(HdfsEnvironment.HdfsContext context, String location, Boolean external) {
        try {
            // Path rejects malformed strings with IllegalArgumentException, which the catch below
            // turns into INVALID_TABLE_PROPERTY.
            Path path = new Path(location);
            // S3 locations skip the file and directory checks and are never pre-created here.
            if (!HiveWriteUtils.isS3FileSystem(context, hdfsEnvironment, path)) {
                if (hdfsEnvironment.getFileSystem(context, path).isFile(path)) {
                    throw new PrestoException(HiveErrorCode.HIVE_FILESYSTEM_ERROR, "Can not create directory. File with same name exist: " + path);
                }
                if (!hdfsEnvironment.getFileSystem(context, path).isDirectory(path)) {
                    HiveWriteUtils.createDirectory(context, hdfsEnvironment, path);
                }
            }
            if (external) {
                return path;
            }
            else {
                // Requires the context to carry a table name; an empty Optional here throws
                // NoSuchElementException, which the catch does not handle.
                return new Path(path, context.getTableName().get());
            }
        }
        catch (IllegalArgumentException | IOException e) {
            // Both malformed URIs and file system IO failures, including failures while creating
            // the directory, are reported with the same invalid-location message.
            throw new PrestoException(StandardErrorCode.INVALID_TABLE_PROPERTY, "Location is not a valid file system URI", e);
        }
    }

    /**
     * Retrieve Table Properties
     */
    public Map getTableTblProperties(ConnectorSession session, SchemaTableName schemaTableName)
    {
        // A missing table is reported as NOT_SUPPORTED rather than as TableNotFoundException. The
        // returned map is the table's raw parameter map.
        Optional<Table> table = metastore.getTable(new HiveIdentity(session), schemaTableName.getSchemaName(), schemaTableName.getTableName());
        if (!table.isPresent()) {
            throw new PrestoException(StandardErrorCode.NOT_SUPPORTED, "Table does not exist: " + schemaTableName);
        }
        return table.get().getParameters();
    }

    /**
     * Parses the type string into a type signature, resolves it through the type manager and
     * translates it to a Hive type. Partition values are converted as in getPartitionValueList,
     * then one metastore call changes the column name, type, comment and position.
     */
    public void alterColumn(ConnectorSession session, ConnectorTableHandle tableHandle, Map<String, String> partitionDetails, String oldColumn, String newColumn, String type, Optional<String> comment, boolean isFirst, Optional<String> afterColumn, boolean isCascade)
    {
        HiveTableHandle hiveTableHandle = (HiveTableHandle) tableHandle;
        failIfAvroSchemaIsSet(session, hiveTableHandle);
        String databaseName = hiveTableHandle.getSchemaName();
        String tableName = hiveTableHandle.getTableName();

        // An unknown type name fails here, before any partition conversion or metastore change.
        HiveType hiveType = HiveType.toHiveType(typeTranslator, typeManager.getType(TypeSignature.parseTypeSignature(type)));

        int partitionsCount = partitionDetails.size();
        List<String> partitionValueList = new ArrayList<>(partitionsCount);
        // Same conversion as getPartitionValueList, but the values are already strings, so no
        // toString is applied to them. Keys must be partition columns of the handle.
        if (partitionsCount > 0) {
            Map<String, HiveType> hiveColumnDetails = hiveTableHandle.getPartitionColumns()
                    .stream()
                    .collect(Collectors.toMap(HiveColumnHandle::getName, HiveColumnHandle::getHiveType));

            partitionValueList = partitionDetails.entrySet()
                    .stream()
                    .map(entry -> HivePartitionUtil.getHivePartitionValue(entry.getValue(),
                            hiveColumnDetails.get(entry.getKey()).toString()))
                    .collect(Collectors.toList());
        }
        metastore.alterColumn(new HiveIdentity(session), databaseName, tableName, partitionValueList, oldColumn, newColumn, hiveType, comment, isFirst, afterColumn, isCascade);
    }

    /**
     * Retrieve Partition name of a table
     */
    public String getPartitionName(ConnectorSession session, ConnectorTableHandle tableHandle, PartitionEntity partition)
    {
        // Builds a Hive partition name in table partition column order from the entity's
        // parameters. With no parameters the result is the empty string. With year and month both
        // given, the result has the form year=v1/month=v2, where v1 and v2 are the converted
        // values.
        HiveTableHandle handle = (HiveTableHandle) tableHandle;
        // Optional.get throws NoSuchElementException when the table is missing.
        Table target = metastore.getTable(new HiveIdentity(session),
                handle.getSchemaName(),
                handle.getTableName()).get();
        String partitionName = "";
        List<String> tablePartitionColumns = target.getPartitionColumns().stream()
                .map(Column::getName)
                .collect(Collectors.toList());

        List<String> partitionValues = new ArrayList<>();
        if (partition.getParameters().size() > 0) {
            Map<String, HiveType> hiveColumnDetails = handle.getPartitionColumns()
                    .stream()
                    .collect(Collectors.toMap(HiveColumnHandle::getName, HiveColumnHandle::getHiveType));

            for (Column column : target.getPartitionColumns()) {
                // A partition column absent from the parameters contributes an empty value, which
                // makePartName then renders in its own way for empty values.
                String partValue = "";
                if (partition.getParameters().containsKey(column.getName())) {
                    partValue = HivePartitionUtil.getHivePartitionValue(String.valueOf(partition.getParameters().get(column.getName())),
                            hiveColumnDetails.get(column.getName()).toString());
                }
                partitionValues.add(partValue);
            }

            partitionName = FileUtils.makePartName(tablePartitionColumns, partitionValues);
        }

        return partitionName;
    }

    @Override
    protected void dogetTableMetadataProperties(ConnectorSession session, ImmutableMap.Builder<String, Object> properties, SchemaTableName tableName){
        Optional<Table> table = metastore.getTable(new HiveIdentity(session), tableName.getSchemaName(), tableName.getTableName());
        Table tbl = null;
        // Virtual views count as missing here, so describing a view through this path raises
        // TableNotFoundException.
        if (!table.isPresent() || table.get().getTableType().equals(TableType.VIRTUAL_VIEW.name())) {
            throw new TableNotFoundException(tableName);
        }
        else {
            tbl = table.get();
        }
        // Basic statistics are read at table level. Missing counts become 0 through getValue.
        PartitionStatistics tableStatistics = metastore.getTableStatistics(new HiveIdentity(session), tableName.getSchemaName(), tableName.getTableName());
        HiveBasicStatistics basicStatistics = tableStatistics.getBasicStatistics();

        List<Column> dataColumnsList = tbl.getDataColumns();
        StringBuilder dataColumns = new StringBuilder("struct columns {");
        String columnTypeNameStr = dataColumnsList.stream().map(column -> column.getType() + " " + column.getName()).collect(Collectors.joining(","));
        dataColumns.append(columnTypeNameStr + "}");
        Optional<List<String>> partitionNames = metastore.getPartitionNames(new HiveIdentity(session), tableName.getSchemaName(), tableName.getTableName());
        List<Column> partition = tbl.getPartitionColumns();
        StringBuilder partitionColumns = new StringBuilder("struct partition_columns {");
        String partitionColumnTypeNameStr = partition.stream().map(column -> column.getType() + " " + column.getName()).collect(Collectors.joining(","));
        partitionColumns.append(partitionColumnTypeNameStr + "}");

        // The StringBuilder objects themselves are stored as values, not Strings, so readers get
        // the text only through toString.
        properties.put("columns", dataColumns);
        properties.put("partitionColumns", partitionColumns);
        // partitionlist is omitted entirely when the metastore returns no partition name list.
        if (partitionNames.isPresent()) {
            properties.put("partitionlist", partitionNames.get());
        }
        properties.put("owner", tbl.getOwner());
        properties.put("last_access_time", tbl.getLastAccessTime());
        // String.valueOf turns a null into the text "null". A null value cannot go into an
        // ImmutableMap builder, which throws NullPointerException for it.
        properties.put("serde_lib", String.valueOf(tbl.getStorageDescriptor().getSerdeInfo().getSerializationLib()));
        properties.put("input_format", String.valueOf(tbl.getStorageDescriptor().getInputFormat()));
        properties.put("output_format", String.valueOf(tbl.getStorageDescriptor().getOutputFormat()));
        properties.put("serde_info", tbl.getStorageDescriptor());
        properties.put("skewed_info", tbl.getStorageDescriptor().getSkewedInfo());
        // storage_desc is added only when the table has a storage object.
        if (tbl.getStorage() != null) {
            properties.put("storage_desc", tbl.getStorage().getSerdeParameters());
        }
        properties.put("table_type", String.valueOf(tbl.getTableType()));
        // Absent view texts are stored as the literal string "null", because an ImmutableMap
        // builder cannot hold a null value.
        if (tbl.getViewOriginalText().isPresent()) {
            properties.put("viewOriginalText", tbl.getViewOriginalText().get());
        }
        else {
            properties.put("viewOriginalText", "null");
        }
        if (tbl.getViewExpandedText().isPresent()) {
            properties.put("viewExpandedText", tbl.getViewExpandedText().get());
        }
        else {
            properties.put("viewExpandedText", "null");
        }
        getValue(properties, "numFiles", basicStatistics.getFileCount());
        getValue(properties, "numRows", basicStatistics.getRowCount());
        getValue(properties, "rawDataSize", basicStatistics.getInMemoryDataSizeInBytes());
        getValue(properties, "totalSize", basicStatistics.getOnDiskDataSizeInBytes());
        // The parameters are copied into a new HashMap, so the description holds its own map
        // rather than the table's.
        properties.put("parameters", new HashMap<>(tbl.getParameters()));
    }

    @Override
    protected void getValue(ImmutableMap.Builder<String, Object> properties, String key, OptionalLong value) {
        if (value.isPresent()) {
            properties.put(key, value.getAsLong());
        }
        else {
            properties.put(key, 0);
        }
    }

    /**
     * Works out which partitions and storage locations to truncate, then calls the metastore. With
     * partition parameters, the given columns form a pattern and any column left out matches
     * everything. With none, the whole table location is used and the partition list passed on is
     * null.
     */
    public void truncate(ConnectorSession session, ConnectorTableHandle tableHandle, PartitionEntity partition)
    {
        HiveTableHandle handle = (HiveTableHandle) tableHandle;
        Table target = metastore.getTable(new HiveIdentity(session),
                handle.getSchemaName(),
                handle.getTableName()).get();
        // Stays null when no partition parameters are given; the metastore then receives null in
        // place of a partition list.
        List<String> partitionNames = null;
        List<String> tablePartitionColumns = target.getPartitionColumns().stream()
                .map(Column::getName)
                .collect(Collectors.toList());
        List<String> partitionValues = new ArrayList<>();

        // Fetched before the branch, but only unwrapped when partition parameters exist.
        Optional<List<String>> partitionList = metastore.getPartitionNames(new HiveIdentity(session), handle.getSchemaName(), handle.getTableName());

        if (partition.getParameters().size() > 0) {
            Map<String, HiveType> hiveColumnDetails = handle.getPartitionColumns()
                    .stream()
                    .collect(Collectors.toMap(HiveColumnHandle::getName, HiveColumnHandle::getHiveType));

            for (Column column : target.getPartitionColumns()) {
                // A column left out of the parameters keeps an empty value, which the
                // three-argument makePartName replaces with the "(.*)" default.
                String partValue = "";
                if (partition.getParameters().containsKey(column.getName())) {
                    partValue = HivePartitionUtil.getHivePartitionValue(String.valueOf(partition.getParameters().get(column.getName())),
                            hiveColumnDetails.get(column.getName()).toString());
                }
                partitionValues.add(partValue);
            }

            // Produces a regular expression. Example: columns year and month with only year given
            // as 2020 yield year=2020/month=(.*), which matches every month partition of that
            // year. The supplied values are not quoted, so a "." in a value also matches any
            // character.
            String partitionName = org.apache.hadoop.hive.common.FileUtils.makePartName(tablePartitionColumns, partitionValues, "(.*)");

            // String.matches requires the whole name to match, so the pattern selects complete
            // partition names only.
            partitionNames = partitionList.get().stream()
                    .filter(tablePartitions -> tablePartitions.matches(partitionName))
                    .collect(Collectors.toList());
        }

        List<String> location = new ArrayList<>();
        // This check mirrors the earlier one, so partitionNames is non-null whenever it is passed
        // to getPartitionsByNames.
        if (!partition.getParameters().isEmpty()) {
            Map<String, Optional<Partition>> partitionsByNames = metastore.getPartitionsByNames(new HiveIdentity(session),
                    handle.getSchemaName(),
                    handle.getTableName(),
                    partitionNames);
            // Each Optional is unwrapped with get, relying on every name having come from the
            // metastore's own partition list.
            partitionsByNames.entrySet().stream().forEach(partitionByNamesPart-> location.add(partitionByNamesPart.getValue().get().getStorage().getLocation()));
        }
        else {
            // Without partition parameters only the table's storage location is truncated.
            location.add(target.getStorageDescriptor().getLocation());
        }

        metastore.truncate(session, handle.getSchemaName(), handle.getTableName(), partitionNames, location);
    }

    /**
     * Refresh Catalog on demand
     */
    public void refreshCatalog(ConnectorSession session)
    {
        metastore.refreshCatalog();
    }

    /**
     * Refresh Table on demand
     */
    public void refreshTable(ConnectorSession session, ConnectorTableHandle connectorTableHandle)
    {
        String connectorTable = connectorTableHandle.toString();
        // Pattern.quote makes the colon a literal separator rather than a regular expression.
        String [] partsConnector = connectorTable.split(Pattern.quote(":"));
        metastore.refreshTable(partsConnector[0], partsConnector[1]);
    }

    /**
     * Refresh Schema on demand
     */
    public void refreshSchema(ConnectorSession session, Optional<CatalogSchemaName> catalogSchemaName)
    {
        metastore.refreshSchema(catalogSchemaName.get().getSchemaName());
    }

    /**
     * Rejects bucket or sort columns that are also partition keys, then passes the whole property
     * map to the metastore. Example: partition column region with bucketed_by [region, id] fails
     * with the list [region].
     */
    public void alterTableStorageProperties(ConnectorSession session, ConnectorTableHandle tableHandle, Map<String, Object> properties)
    {
        HiveTableHandle hiveTableHandle = (HiveTableHandle) tableHandle;
        failIfAvroSchemaIsSet(session, hiveTableHandle);
        List<HiveColumnHandle> partitionColumns = hiveTableHandle.getPartitionColumns();
        // bucketed_by must be present: the bound reference bucketCols::contains below throws
        // NullPointerException on a null list. sorted_by is optional and checked for null.
        List<String> bucketCols = (List<String>) properties.get(BUCKETED_BY);
        List<String> sortCols = (List<String>) properties.get(SORTED_BY);
        List<String> commonBucketColumns = partitionColumns.stream().map(col -> col.getName()).filter(bucketCols::contains).collect(Collectors.toList());
        if (commonBucketColumns.size() > 0) {
            throw new PrestoException(StandardErrorCode.INVALID_TABLE_PROPERTY, String.format("Bucketing columns can not be same as partition keys %s", commonBucketColumns));
        }
        // The sort column check is skipped entirely when sorted_by is absent.
        if (sortCols != null) {
            List<String> commonSortColumns = partitionColumns.stream().map(col -> col.getName()).filter(sortCols::contains).collect(Collectors.toList());
            if (commonSortColumns.size() > 0) {
                throw new PrestoException(StandardErrorCode.INVALID_TABLE_PROPERTY, String.format("Sorting columns can not be same as partition keys %s", commonSortColumns));
            }
        }
        metastore.alterTableStorageProperties(hiveTableHandle.getSchemaName(), hiveTableHandle.getTableName(), properties);
    }

    public void setViewProperties(ConnectorSession session, CatalogSchemaTableName view, Map<String, String> viewProperties)
    {
        // Delegates with the schema and table names taken from the catalog-qualified view name;
        // the catalog part is not passed on.
        metastore.setViewProperties(new HiveIdentity(session), view.getSchemaTableName().getSchemaName(), view.getSchemaTableName().getTableName(), viewProperties);
    }

    /**
     * Renames one partition by building a new partition object at the target name and handing it
     * to the metastore with the source partition's statistics. Both specs must give a value for
     * every partition column, in any order; extra keys are ignored. Values are converted with the
     * metastore table's column types.
     */
    public void renamePartition(ConnectorSession session, ConnectorTableHandle tableHandle, PartitionEntity source, PartitionEntity target)
    {
        HiveTableHandle hiveTableHandle = (HiveTableHandle) tableHandle;
        failIfAvroSchemaIsSet(session, hiveTableHandle);

        SchemaTableName schemaTableName = new SchemaTableName(hiveTableHandle.getSchemaName(), hiveTableHandle.getTableName());
        Table table = metastore.getTable(new HiveIdentity(session), hiveTableHandle.getSchemaName(), hiveTableHandle.getTableName()).orElseThrow(() -> new TableNotFoundException(schemaTableName));

        //Validate caller sends exact number of partition columns in source partition & target partition list.
        List<String> actualPartitionColumnNames = table.getPartitionColumns().stream().map(Column::getName).collect(Collectors.toList());

        // Types come from the metastore table, not the handle, so conversion follows the stored
        // schema.
        Map<String, HiveType> columnTypes = table.getPartitionColumns().stream().collect(Collectors.toMap(Column::getName, Column::getType));

        List<String> sourcePartitionColumnNames = new ArrayList<>();
        List<String> sourcePartitionValues = new ArrayList<>();
        for (String partitionColumn : actualPartitionColumnNames) {
            if (source.getParameters().containsKey(partitionColumn)) {
                sourcePartitionColumnNames.add(partitionColumn);
                sourcePartitionValues.add(HivePartitionUtil.getHivePartitionValue(source.getParameters().get(partitionColumn).toString(),
                        columnTypes.get(partitionColumn).toString()));
            }
            else {
                // Fails on the first partition column missing from the source spec.
                throw new PrestoException(StandardErrorCode.INVALID_PROCEDURE_ARGUMENT, "input source partition column names doesn't match actual partition column names");
            }
        }

        if (sourcePartitionColumnNames.size() != actualPartitionColumnNames.size()) {
            throw new PrestoException(StandardErrorCode.INVALID_PROCEDURE_ARGUMENT, "input source partition column names doesn't match actual partition column names");
        }

        List<String> targetPartitionColumnNames = new ArrayList<>();
        List<String> targetPartitionValues = new ArrayList<>();
        for (String partitionColumn : actualPartitionColumnNames) {
            if (target.getParameters().containsKey(partitionColumn)) {
                targetPartitionColumnNames.add(partitionColumn);
                targetPartitionValues.add(HivePartitionUtil.getHivePartitionValue(target.getParameters().get(partitionColumn).toString(),
                        columnTypes.get(partitionColumn).toString()));
            }
            else {
                throw new PrestoException(StandardErrorCode.INVALID_PROCEDURE_ARGUMENT, "input target partition column names doesn't match actual partition column names");
            }
        }

        if (targetPartitionColumnNames.size() != actualPartitionColumnNames.size()) {
            throw new PrestoException(StandardErrorCode.INVALID_PROCEDURE_ARGUMENT, "input target partition column names doesn't match actual partition column names");
        }

        // Comparison uses converted values, so inputs written differently that convert to the same
        // Hive values count as the same partition.
        if (Objects.equals(sourcePartitionValues, targetPartitionValues)) {
            throw new PrestoException(StandardErrorCode.ALREADY_EXISTS, "Unable to rename partition. Partition already exists");
        }

        // The source partition must exist. Its storage format is carried over to the target
        // partition.
        Partition partition = metastore.getPartition(new HiveIdentity(session), hiveTableHandle.getSchemaName(), hiveTableHandle.getTableName(), sourcePartitionValues)
                .orElseThrow(() -> new PartitionNotFoundException(schemaTableName, sourcePartitionValues));

        //从Partition中获取属性
        String sourcePartitionName = FileUtils.makePartName(sourcePartitionColumnNames, sourcePartitionValues);
        // Statistics are keyed by partition name, so the same name string built from the source
        // values is used both for the request and for the lookup.
        PartitionStatistics partitionStatistics = metastore.getPartitionStatistics(new HiveIdentity(session), hiveTableHandle.getSchemaName(), hiveTableHandle.getTableName(), ImmutableSet.of(sourcePartitionName)).get(sourcePartitionName);

        //构造待写入的分区对象
        String targetPartitionName = FileUtils.makePartName(actualPartitionColumnNames, targetPartitionValues);
        // The target directory is always under the table location, even if the source partition
        // lived elsewhere. Example: a table at /wh/t with target region=west gives
        // /wh/t/region=west.
        Path targetPath = new Path(table.getStorage().getLocation(), targetPartitionName);
        // OVERWRITE mode with identical write and target paths, no file names and zero counts; the
        // update serves only to carry the name and path into buildPartitionObject.
        PartitionUpdate targetPartitionUpdate = new PartitionUpdate(targetPartitionName, PartitionUpdate.UpdateMode.OVERWRITE, targetPath, targetPath, ImmutableList.of(), 0, 0, 0, ImmutableList.of());

        //构造待写入的分区对象
        Partition targetPartition = buildPartitionObject(session, table, targetPartitionUpdate, partition);
        PartitionWithStatistics targetPartitionWithStatistics = new PartitionWithStatistics(targetPartition, targetPartitionName, partitionStatistics);
        metastore.renamePartition(new HiveIdentity(session), hiveTableHandle.getSchemaName(), hiveTableHandle.getTableName(), sourcePartitionValues, targetPartitionWithStatistics);
    }

    /**
     * Build the partition object for the given partition update, keeping the storage format of the given partition
     */
    private Partition buildPartitionObject(ConnectorSession session, Table table, PartitionUpdate partitionUpdate, Partition partition)
    {
        return Partition.builder()
                .setDatabaseName(table.getDatabaseName())
                .setTableName(table.getTableName())
                .setColumns(table.getDataColumns())
                .setValues(HivePartitionManager.extractPartitionValues(partitionUpdate.getName()))
                .setParameters(ImmutableMap.<String, String>builder()
                        .put("presto_version", prestoVersion)
                        .put("presto_query_id", session.getQueryId())
                        .build())
                .withStorage(storage -> storage
                        .setStorageFormat(partition.getStorage().getStorageFormat())
                        .setLocation(partitionUpdate.getTargetPath().toString())
                        .setBucketProperty(table.getStorage().getBucketProperty())
                        .setSerdeParameters(table.getStorage().getSerdeParameters()))
                .build();
    }

    /**
     * Drop partition with partition list
     */
    public void dropPartition(ConnectorSession session, ConnectorTableHandle tableHandle, List<PartitionEntity> partitions)
    {
        HiveTableHandle hiveTableHandle = (HiveTableHandle) tableHandle;
        failIfAvroSchemaIsSet(session, hiveTableHandle);

        SchemaTableName schemaTableName = new SchemaTableName(hiveTableHandle.getSchemaName(), hiveTableHandle.getTableName());
        Table table = metastore.getTable(new HiveIdentity(session), hiveTableHandle.getSchemaName(), hiveTableHandle.getTableName()).orElseThrow(() -> new TableNotFoundException(schemaTableName));

        List<HiveColumnHandle> partitionColumns = hiveTableHandle.getPartitionColumns();
        // Column names come from the handle, but types come from the metastore table, so both must
        // list the same partition columns.
        List<String> actualPartitionColumnNames = partitionColumns.stream().map(HiveColumnHandle::getColumnName).collect(ImmutableList.toImmutableList());

        Map<String, HiveType> columnTypes = table.getPartitionColumns().stream().collect(Collectors.toMap(Column::getName, Column::getType));

        //partition values of the partitions to drop
        List<List<String>> partitionValuesList = new ArrayList<>();

        // Need to make validations if more than one parition to be remove
        // all the input partition columns name shud match with actual ones
        for (PartitionEntity partition:partitions) {

            List<String> partitionColumnNames = new ArrayList<>();
            List<String> partitionValues = new ArrayList<>();
            // Each entity must provide a value for every partition column; extra keys are ignored.
            for (int index = 0; index < actualPartitionColumnNames.size(); index++) {
                String partitionColumn = actualPartitionColumnNames.get(index);
                if (partition.getParameters().containsKey(partitionColumn)) {
                    partitionColumnNames.add(partitionColumn);
                    partitionValues.add(HivePartitionUtil.getHivePartitionValue(partition.getParameters().get(partitionColumn).toString(),
                            columnTypes.get(partitionColumn).toString()));
                }
                else {
                    throw new PrestoException(StandardErrorCode.INVALID_PROCEDURE_ARGUMENT, "input partition column names doesn't match actual partition column names");
                }
            }

            if (partitionColumnNames.size() != actualPartitionColumnNames.size()) {
                throw new PrestoException(StandardErrorCode.INVALID_PROCEDURE_ARGUMENT, "input partition column names doesn't match actual partition column names");
            }

            boolean hasExistsClause = false;

            // Boolean.valueOf yields true only for the text "true", ignoring case; any other
            // value, including a missing one, means the clause is off.
            if (partition.getProperties().containsKey("IFEXISTS")) {
                hasExistsClause = Boolean.valueOf(partition.getProperties().get("IFEXISTS").toString());
            }

            //IF PARTITION IS NOT PRESENT THEN IGNORE WITH IF EXISTS, OTHERWISE FAIL
            if (!metastore.getPartition(new HiveIdentity(session), hiveTableHandle.getSchemaName(), hiveTableHandle.getTableName(), partitionValues).isPresent()) {
                if (hasExistsClause) {
                    continue;
                } else {
                    throw new PrestoException(StandardErrorCode.NOT_FOUND, "Partition does not exists");
                }
            }

            // Duplicate entries are not filtered, so the same values can be queued for dropping
            // twice.
            partitionValuesList.add(partitionValues);
        }

        // The drops start only after all entries have passed validation.
        for(List<String> partitionValues:partitionValuesList)
        {
            metastore.dropPartition(session, hiveTableHandle.getSchemaName(), hiveTableHandle.getTableName(),
                    partitionValues);
        }

    }

    /**
     * Checks one user-supplied partition value against its column type and returns its string
     * form. The value is parsed in the JVM default time zone. Parsing that yields null is
     * rejected. Timestamps are rewritten by HiveUtil.parseTimestampString, so a timestamp
     * partition gets that method's form rather than the caller's text.
     */
    public String getPartitionValue(String column, Object value, Type type)
    {
        // String.valueOf turns a null input into the text "null", which then goes through the type
        // check like any other value.
        String partitionValue = String.valueOf(value);
        NullableValue typeCheckedValue = HiveUtil.parsePartitionValue(column, partitionValue, type, DateTimeZone.getDefault());
        if (typeCheckedValue.isNull()) {
            throw new PrestoException(StandardErrorCode.INVALID_PROCEDURE_ARGUMENT, "input partition column value doesn't match with its partition column type");
        }
        else if (TimestampType.TIMESTAMP.equals(type)) {
            partitionValue = HiveUtil.parseTimestampString(partitionValue);
        }
        return partitionValue;
    }

    /**
     * Add new partitions
     */
    public void addPartition(ConnectorSession session, ConnectorTableHandle tableHandle, List<PartitionEntity> partitions)
    {
        HiveTableHandle handle = (HiveTableHandle) tableHandle;
        failIfAvroSchemaIsSet(session, handle);

        HiveInsertTableHandle hiveInsertTableHandle = beginInsert(session, tableHandle);

        SchemaTableName schemaTableName = new SchemaTableName(handle.getSchemaName(), handle.getTableName());

        Table table = metastore.getTable(new HiveIdentity(session), handle.getSchemaName(), handle.getTableName()).orElseThrow(() -> new TableNotFoundException(schemaTableName));

        List<HiveColumnHandle> partitionColumns = handle.getPartitionColumns();
        List<String> actualPartitionColumnNames = partitionColumns.stream().map(HiveColumnHandle::getColumnName).collect(ImmutableList.toImmutableList());
        // Types are resolved from the handle's type signatures so that getPartitionValue can check
        // each value by position against its column.
        List<Type> partitionColumnTypes = partitionColumns.stream().map(HiveColumnHandle::getTypeSignature).map(typeManager::getType).collect(ImmutableList.toImmutableList());

        // Insertion-ordered, so partitions are added in the order given. It also detects duplicate
        // names within the request.
        Map<String, String> nameLocation = new LinkedHashMap<>();
        for (PartitionEntity partition:partitions) {
            List<String> partitionColumnNames = new ArrayList<>();
            List<String> partitionValues = new ArrayList<>();
            for (int index = 0; index < actualPartitionColumnNames.size(); index++) {
                String partitionColumn = actualPartitionColumnNames.get(index);
                if (partition.getParameters().containsKey(partitionColumn)) {
                    // Values are checked with the column types, and timestamp values are
                    // normalized, before the name is built.
                    String partitionValue = getPartitionValue(partitionColumn, partition.getParameters().get(partitionColumn), partitionColumnTypes.get(index));
                    partitionColumnNames.add(partitionColumn);
                    partitionValues.add(partitionValue);
                }
                else {
                    throw new PrestoException(StandardErrorCode.INVALID_PROCEDURE_ARGUMENT, "input partition column names doesn't match actual partition column names");
                }
            }

            if (partitionColumnNames.size() != actualPartitionColumnNames.size()) {
                throw new PrestoException(StandardErrorCode.INVALID_PROCEDURE_ARGUMENT, "input partition column names doesn't match actual partition column names");
            }

            String location = "";

            // A missing LOCATION leaves an empty string, which later selects the location
            // service's default write and target paths.
            if (partition.getProperties().containsKey("LOCATION")) {
                location = partition.getProperties().get("LOCATION").toString();
            }

            boolean ifNotExistsClause = false;

            if (partition.getProperties().containsKey("IFNOTEXISTS")) {
                ifNotExistsClause = Boolean.valueOf(partition.getProperties().get("IFNOTEXISTS").toString());
            }


            //IF PARTITION IS PRESENT THEN SKIP WITH IF NOT EXISTS, OTHERWISE FAIL
            if (metastore.getPartition(new HiveIdentity(session), handle.getSchemaName(), handle.getTableName(), partitionValues).isPresent()) {
                if (ifNotExistsClause) {
                    continue;
                }else {
                    throw new PrestoException(StandardErrorCode.ALREADY_EXISTS, "Partition already exists");
                }
            }

            String partitionName = org.apache.hadoop.hive.common.FileUtils.makePartName(actualPartitionColumnNames, partitionValues);

            // Two entries with the same converted values clash even if their locations differ.
            if (nameLocation.containsKey(partitionName)) {
                throw new PrestoException(StandardErrorCode.ALREADY_EXISTS, "Duplicate partitions in the list");
            }

            nameLocation.put(partitionName, location);
        }

        for (Map.Entry<String, String> entry : nameLocation.entrySet()) {
            // Write info is requested for every entry, but it is only used when no custom location
            // was given.
            LocationService.WriteInfo writeInfo = locationService.getPartitionWriteInfo(hiveInsertTableHandle.getLocationHandle(), Optional.empty(), entry.getKey());

            Path targetPath = null;
            Path writePath = null;
            // A blank or whitespace-only LOCATION falls back to the location service paths;
            // otherwise the given location is both the write and the target path.
            if (entry.getValue() == null || entry.getValue().trim().isEmpty()) {
                writePath = writeInfo.getWritePath();
                targetPath = writeInfo.getTargetPath();
            }
            else {
                writePath = new Path(entry.getValue());
                targetPath = new Path(entry.getValue());
            }

            // NEW mode with no files and zero counts, so only the partition metadata is created.
            PartitionUpdate partitionUpdate = new PartitionUpdate(entry.getKey(), PartitionUpdate.UpdateMode.NEW, writePath, targetPath, ImmutableList.of(), 0, 0, 0, ImmutableList.of());

            //构造待写入的分区对象
            metastore.addPartition(session, handle.getSchemaName(), handle.getTableName(),
                    buildPartitionObject(session, table, partitionUpdate),
                    new Path(table.getStorage().getLocation(), entry.getKey()),
                    PartitionStatistics.empty(),
                    HiveACIDWriteType.NONE);
        }
    }

    /**
     * Plain insert: no specific partition, with write type INSERT, so the overwrite flag on the
     * returned handle is false.
     */
    @Override
    public HiveInsertTableHandle beginInsert(ConnectorSession session, ConnectorTableHandle tableHandle)
    {
        return beginInsertUpdateInternal(session, tableHandle, Optional.empty(), HiveACIDWriteType.INSERT);
    }

    @Override
    protected void verifyJvmTimeZone()
    {
        if (!allowCorruptWritesForTesting && !timeZone.equals(DateTimeZone.getDefault())) {
            throw new PrestoException(HiveErrorCode.HIVE_TIMEZONE_MISMATCH, String.format(
                    "To write Hive data, your JVM timezone must match the Hive storage timezone. Add -Duser.timezone=%s to your JVM arguments.",
                    timeZone.getID()));
        }
    }

    /**
     * Prepares a write in a fixed order: time zone check, table lookup, writability and column
     * type checks, format restrictions, a write ID for transactional tables, the location, the
     * insert handle, and finally declaring the write intent to the metastore. Each check can fail
     * before the intent is declared.
     */
    private HiveInsertTableHandle beginInsertUpdateInternal(ConnectorSession session, ConnectorTableHandle tableHandle, Optional<String> partition, HiveACIDWriteType writeType)
    {
        verifyJvmTimeZone();
        SchemaTableName tableName = ((HiveTableHandle) tableHandle).getSchemaTableName();
        Table table = metastore.getTable(new HiveIdentity(session), tableName.getSchemaName(), tableName.getTableName())
                .orElseThrow(() -> new TableNotFoundException(tableName));

        HiveWriteUtils.checkTableIsWritable(table, writesToNonManagedTablesEnabled, writeType);

        for (Column column : table.getDataColumns()) {
            // Every data column must have a writable Hive type, hidden or not.
            if (!HiveWriteUtils.isWritableType(column.getType())) {
                throw new PrestoException(StandardErrorCode.NOT_SUPPORTED, String.format("Inserting into Hive table %s with column type %s not supported", tableName, column.getType()));
            }
        }

        // Hidden columns are left out of the insert handle's column list.
        List<HiveColumnHandle> handles = HiveUtil.hiveColumnHandles(table).stream()
                .filter(columnHandle -> !columnHandle.isHidden())
                .collect(Collectors.toList());

        // Rejects naming a partition on a table with no partition columns. beginInsert passes an
        // empty partition, so this check never fires for it.
        if (partition.isPresent() && table.getPartitionColumns().isEmpty()) {
            throw new PrestoException(StandardErrorCode.GENERIC_USER_ERROR, String.format("Table %s not partitioned", tableName));
        }

        HiveStorageFormat tableStorageFormat = extractHiveStorageFormat(table);
        // TEXTFILE tables that declare header or footer line counts cannot be written.
        if (tableStorageFormat == HiveStorageFormat.TEXTFILE) {
            if (table.getParameters().containsKey("skip.header.line.count")) {
                throw new PrestoException(StandardErrorCode.NOT_SUPPORTED, String.format("Inserting into Hive table with %s property not supported", "skip.header.line.count"));
            }
            if (table.getParameters().containsKey("skip.footer.line.count")) {
                throw new PrestoException(StandardErrorCode.NOT_SUPPORTED, String.format("Inserting into Hive table with %s property not supported", "skip.footer.line.count"));
            }
        }

        Optional<WriteIdInfo> writeIdInfo = Optional.empty();
        // The handle must carry table parameters; without them this throws IllegalStateException
        // rather than treating the table as non-transactional.
        if (AcidUtils.isTransactionalTable(((HiveTableHandle) tableHandle).getTableParameters()
                .orElseThrow(() -> new IllegalStateException("tableParameters missing")))) {
            Optional<Long> writeId = metastore.getTableWriteId(session, (HiveTableHandle) tableHandle, writeType);
            if (!writeId.isPresent()) {
                throw new IllegalStateException("No validWriteIds present");
            }
            // The same write ID is passed as both of the first two WriteIdInfo arguments, with 0
            // as the third.
            writeIdInfo = Optional.of(new WriteIdInfo(writeId.get(), writeId.get(), 0));
        }

        // The operation type passed is CREATE_TABLE, even though this path serves inserts into an
        // existing table.
        LocationHandle locationHandle = locationService.forExistingTable(metastore, session, table, writeIdInfo, HiveWriteUtils.OpertionType.CREATE_TABLE);
        HiveInsertTableHandle result = new HiveInsertTableHandle(
                tableName.getSchemaName(),
                tableName.getTableName(),
                handles,
                metastore.generatePageSinkMetadata(new HiveIdentity(session), tableName),
                locationHandle,
                table.getStorage().getBucketProperty(),
                tableStorageFormat,
                HiveSessionProperties.isRespectTableFormat(session) ?
                        tableStorageFormat :
                        HiveSessionProperties.getHiveStorageFormat(session), writeType == HiveACIDWriteType.INSERT_OVERWRITE);
        LocationService.WriteInfo writeInfo = locationService.getQueryWriteInfo(locationHandle);
        // Declared last, so the intent is registered only after every check above has passed.
        metastore.declareIntentionToWrite(session, writeInfo.getWriteMode(), writeInfo.getWritePath(), tableName);
        return result;
    }

    public static HiveStorageFormat extractHiveStorageFormat(Table table)
    {
        StorageFormat storageFormat = table.getStorage().getStorageFormat();
        String outputFormat = storageFormat.getOutputFormat();
        String serde = storageFormat.getSerDe();

        for (HiveStorageFormat format : HiveStorageFormat.values()) {
            if (format.getOutputFormat().equals(outputFormat) && format.getSerDe().equals(serde)) {
                return format;
            }
        }
        throw new PrestoException(HiveErrorCode.HIVE_UNSUPPORTED_FORMAT, String.format("Output format %s with SerDe %s is not supported", outputFormat, serde));
    }

    /**
     * Points one fully specified partition at a new directory. Every partition column needs a
     * value, and the LOCATION property must name an existing directory. A missing LOCATION leaves
     * an empty path string, which Path rejects and which surfaces as INVALID_SCHEMA_PROPERTY.
     */
    public void setPartitionLocation(ConnectorSession session, ConnectorTableHandle tableHandle, PartitionEntity partition)
    {
        HiveTableHandle handle = (HiveTableHandle) tableHandle;
        failIfAvroSchemaIsSet(session, handle);

        SchemaTableName schemaTableName = new SchemaTableName(handle.getSchemaName(), handle.getTableName());

        // Throws TableNotFoundException when the table is missing, before any value conversion.
        Table table = metastore.getTable(new HiveIdentity(session), handle.getSchemaName(), handle.getTableName()).orElseThrow(() -> new TableNotFoundException(schemaTableName));

        List<HiveColumnHandle> partitionColumns = handle.getPartitionColumns();
        List<String> actualPartitionColumnNames = partitionColumns.stream().map(HiveColumnHandle::getColumnName).collect(ImmutableList.toImmutableList());
        List<Type> partitionColumnTypes = partitionColumns.stream().map(HiveColumnHandle::getTypeSignature).map(typeManager::getType).collect(ImmutableList.toImmutableList());

        List<String> partitionColumnNames = new ArrayList<>();
        List<String> partitionValues = new ArrayList<>();
        Map<String, Object> partitionSpecs = partition.getParameters();
        for (int index = 0; index < actualPartitionColumnNames.size(); index++) {
            String partitionColumn = actualPartitionColumnNames.get(index);
            if (partitionSpecs.containsKey(partitionColumn)) {
                String partitionValue = getPartitionValue(partitionColumn, partitionSpecs.get(partitionColumn), partitionColumnTypes.get(index));
                partitionColumnNames.add(partitionColumn);
                partitionValues.add(partitionValue);
            }
            else {
                throw new PrestoException(StandardErrorCode.INVALID_PROCEDURE_ARGUMENT, "input partition column names doesn't match actual partition column names");
            }
        }

        if (partitionColumnNames.size() != actualPartitionColumnNames.size()) {
            throw new PrestoException(StandardErrorCode.INVALID_PROCEDURE_ARGUMENT, "Input partition column count is not matching with actual partition column count");
        }

        String targetLocation = "";

        if (partition.getProperties().containsKey("LOCATION")) {
            targetLocation = partition.getProperties().get("LOCATION").toString();
        }

        Path newLocation = null;
        HdfsEnvironment.HdfsContext context = new HdfsEnvironment.HdfsContext(session, handle.getSchemaName(), handle.getTableName());

        try {
            newLocation = new Path(targetLocation);
            // Unlike setTableLocation, the directory check runs on every file system, S3 included.
            if (!hdfsEnvironment.getFileSystem(context, newLocation).isDirectory(newLocation)) {
                throw new PrestoException(HiveErrorCode.HIVE_FILESYSTEM_ERROR, "Unable to alter partition. Directory does not exist: " + targetLocation);
            }
        }
        catch (IllegalArgumentException | IOException e) {
            throw new PrestoException(StandardErrorCode.INVALID_SCHEMA_PROPERTY, "Location is not a valid file system URI", e);
        }

        // The original location string is stored, not the parsed Path.
        metastore.setPartitionLocation(new HiveIdentity(session), schemaTableName.getSchemaName(), schemaTableName.getTableName(), targetLocation, partitionValues);
    }

    /**
     * Points the table at an existing directory. The directory check is skipped for S3 locations,
     * so any S3 path passes.
     */
    public void setTableLocation(ConnectorSession session, ConnectorTableHandle tableHandle, String location)
    {
        HiveTableHandle handle = (HiveTableHandle) tableHandle;
        failIfAvroSchemaIsSet(session, handle);

        SchemaTableName schemaTableName = new SchemaTableName(handle.getSchemaName(), handle.getTableName());

        Path newLocation = null;
        HdfsEnvironment.HdfsContext context = new HdfsEnvironment.HdfsContext(session, handle.getSchemaName(), handle.getTableName());

        try {
            // Path throws IllegalArgumentException for an empty or malformed string, reported as
            // an invalid file system URI.
            newLocation = new Path(location);
            if (!HiveWriteUtils.isS3FileSystem(context, hdfsEnvironment, newLocation)) {
                if (!hdfsEnvironment.getFileSystem(context, newLocation).isDirectory(newLocation)) {
                    throw new PrestoException(HiveErrorCode.HIVE_FILESYSTEM_ERROR, "Unable to set table location. Directory does not exist: " + location);
                }
            }
        }
        catch (IllegalArgumentException | IOException e) {
            throw new PrestoException(StandardErrorCode.INVALID_SCHEMA_PROPERTY, "Location is not a valid file system URI", e);
        }

        metastore.setTableLocation(new HiveIdentity(session), schemaTableName.getSchemaName(), schemaTableName.getTableName(), location);
    }

    public void setSchemaOwner(ConnectorSession session, String schemaName, String ownerName, String ownerType)
    {
        // Passes the owner name and owner type strings to the metastore unchanged.
        metastore.setDatabaseOwner(new HiveIdentity(session), schemaName, ownerName, ownerType);
    }

    public void setSchemaDBProperties(ConnectorSession session, String schemaName, Map<String, String> dbProperties)
    {
        // Passes the property map to the metastore unchanged.
        metastore.setDatabaseDbProperties(new HiveIdentity(session), schemaName, dbProperties);
    }

    /**
     * implement Presto EXCHANGE PARTITION clause
     *
     * @param session current session
     * @param sourceTableHandle the source table handle
     * @param targetTableHandle the target table handle
     * @param partitionEntity the partition information
     * @throw PrestoException negative situations that an exception should be thrown
     */
    public void exchangePartition(ConnectorSession session, ConnectorTableHandle sourceTableHandle, ConnectorTableHandle targetTableHandle,
                                  PartitionEntity partitionEntity)
    {
        // check source table handle and target table handle
        HiveTableHandle sourceHiveTableHandle = (HiveTableHandle) sourceTableHandle;
        HiveTableHandle targetHiveTableHandle = (HiveTableHandle) targetTableHandle;
        // Both tables go through the same check before the transactional checks below.
        failIfAvroSchemaIsSet(session, sourceHiveTableHandle);
        failIfAvroSchemaIsSet(session, targetHiveTableHandle);

        // Transaction tables cannot be exchanged
        if (AcidUtils.isTransactionalTable(sourceHiveTableHandle.getTableParameters()
                .orElseThrow(() -> new IllegalStateException("tableParameters missing")))) {
            throw new PrestoException(StandardErrorCode.NOT_SUPPORTED,
                    "Source table is transactional. Partitions can not be exchanged in transactional tables");
        }
        if (AcidUtils.isTransactionalTable(targetHiveTableHandle.getTableParameters()
                .orElseThrow(() -> new IllegalStateException("tableParameters missing")))) {
            throw new PrestoException(StandardErrorCode.NOT_SUPPORTED,
                    "Target table is transactional. Partitions can not be exchanged in transactional tables");
        }

        // validate parameter and construct the partitionSpecs query string
        Map<String, String> partitionSpecs = new LinkedHashMap<>();
        Map<String, Object> partitionParams = partitionEntity.getParameters();
        // Builds the spec in the source table's partition column order, with lowercased names and
        // converted values. Parameters that match no partition column are ignored, and a subset of
        // columns is allowed. Example: columns region and day with params {region: east} give
        // {region: converted east}.
        sourceHiveTableHandle.getPartitionColumns().stream()
                .filter(hiveColumnHandle -> partitionParams.containsKey(hiveColumnHandle.getColumnName()))
                .forEach(
                        hiveColumnHandle -> partitionSpecs.put(hiveColumnHandle.getColumnName().toLowerCase(Locale.ENGLISH),
                                HivePartitionUtil.getHivePartitionValue(partitionParams.get(hiveColumnHandle.getColumnName()).toString(), hiveColumnHandle.getHiveType().toString())));
        // An empty spec means none of the supplied names matched a partition column of the source
        // table.
        if (partitionSpecs.isEmpty()) {
            throw new PrestoException(StandardErrorCode.COLUMN_NOT_FOUND, String.format("Invalid Partitions %s", partitionParams));
        }

        // validate columns between source table and target table
        Map<String, ColumnHandle> baseColumnHandles = getColumnHandles(session, sourceHiveTableHandle);
        // Column handles of both tables go to compareColumns; a mismatch raises
        // HIVE_SCHEMA_MISMATCH before the metastore is called.
        Map<String, ColumnHandle> compareToColumnHandles = getColumnHandles(session, targetHiveTableHandle);
        boolean isColumnsSame = compareColumns(baseColumnHandles, compareToColumnHandles);
        if (!isColumnsSame) {
            throw new PrestoException(HiveErrorCode.HIVE_SCHEMA_MISMATCH, "The tables have different schemas. Their partitions cannot be exchanged.");
        }

        // exchange the partitions through the metastore
        metastore.exchangePartitions(partitionSpecs, sourceHiveTableHandle.getSchemaName(),
                sourceHiveTableHandle.getTableName(), targetHiveTableHandle.getSchemaName(), targetHiveTableHandle.getTableName());
    }

    private boolean compareColumns(Map<String, ColumnHandle> baseColumnHandles, Map<String, ColumnHandle> compareToColumnHandles)
    {
        // check length
        if (baseColumnHandles.size() != compareToColumnHandles.size()) {
            return false;
        }

        // check columns one by one
        Iterator<Map.Entry<String, ColumnHandle>> baseIterator = baseColumnHandles.entrySet().iterator();
        Iterator<Map.Entry<String, ColumnHandle>> compareToIterator = compareToColumnHandles.entrySet().iterator();
        while (baseIterator.hasNext()) {
            Map.Entry<String, ColumnHandle> baseEntry = baseIterator.next();
            // The equal-size check above guarantees the second iterator never runs out first.
            Map.Entry<String, ColumnHandle> compareToEntry = compareToIterator.next();
            HiveColumnHandle baseHandle = (HiveColumnHandle) baseEntry.getValue();
            HiveColumnHandle compareToHandle = (HiveColumnHandle) compareToEntry.getValue();

            if (!baseHandle.isHidden() && !compareToHandle.isHidden()) {
                // check name, type, category
                if (!baseEntry.getKey().equals(compareToEntry.getKey()) || !baseHandle.getHiveType().equals(compareToHandle.getHiveType())
                        || !baseHandle.getColumnType().equals(compareToHandle.getColumnType())) {
                    return false;
                }
            }
        }
        return true;
    }

    public Map getPartitionData(ConnectorSession session, ConnectorTableHandle tableHandle, SchemaTableName objectName, Map<String, Object> partitionDetails)
    {
        List<String> partitionValue = getPartitionValueList(session, tableHandle, partitionDetails);
        Optional<Partition> optionalPartition = metastore.getPartition(
                new HiveIdentity(session),
                objectName.getSchemaName(),
                objectName.getTableName(),
                partitionValue);
        if (!optionalPartition.isPresent()) {
            throw new PrestoException(HiveErrorCode.HIVE_UNKNOWN_ERROR, "Partition not found");
        }
        Map<String, Object> partitionMap = new HashMap<>();
        Partition partition = optionalPartition.get();
        partitionMap.put("parameters", partition.getParameters());

        // One line per column: name, type and comment separated by eight spaces, with an empty
        // comment when none is set.
        String columnTypeNameStr = partition.getColumns().stream()
                .map(column -> column.getName() + "        " + column.getType().toString() + "        " + ((column.getComment().isPresent()) ? column.getComment().get() : ""))
                .collect(Collectors.joining("\n"));
        partitionMap.put("columns", columnTypeNameStr);
        partitionMap.put("values", partition.getValues());
        partitionMap.put("location", partition.getStorage().getLocation());
        partitionMap.put("serde_info", partition.getStorage().getSerdeParameters());
        partitionMap.put("serde_lib", partition.getStorage().getStorageFormat().getSerDe());
        partitionMap.put("input_format", partition.getStorage().getStorageFormat().getInputFormat());
        partitionMap.put("output_format", partition.getStorage().getStorageFormat().getOutputFormat());
        partition.getStorage().getBucketProperty()
                .ifPresent(property -> {
                    partitionMap.put("bucketing_version", property.getBucketingVersion().getVersion());
                    partitionMap.put("bucket_count", property.getBucketCount());
                    partitionMap.put("bucketed_by", property.getBucketedBy());
                    partitionMap.put("sorted_by", property.getSortedBy());
                });
        // storage_desc and serde_info hold the same SerDe parameter map.
        partitionMap.put("storage_desc", partition.getStorage().getSerdeParameters());

        return partitionMap;
    }

    public Map getColumnData(ConnectorSession session, SchemaTableName objectName, String columnName, List<String> partCols, List<String> vals)
    {
        String partitionName = org.apache.hadoop.hive.common.FileUtils.makePartName(partCols, vals);
        Map<String, List<Object>> columnMap = new HashMap<>();
        Map<String, PartitionStatistics> partitionStats = metastore.getPartitionStatistics(new HiveIdentity(session), objectName.getSchemaName(),
                objectName.getTableName(), ImmutableSet.of(partitionName));
        // The statistics must exist for this exact name; a missing entry makes get return null and
        // the call fail.
        Map<String, HiveColumnStatistics> columnStats = partitionStats.get(partitionName).getColumnStatistics();
        for (Map.Entry<String,HiveColumnStatistics> column: columnStats.entrySet()) {
            if (column.getKey().equals(columnName)) {
                List<Object> values = new LinkedList<>();
                HiveColumnStatistics columnStatistics = column.getValue();
                if (columnStatistics.getIntegerStatistics().isPresent()) {
                    IntegerStatistics integerStatistics = columnStatistics.getIntegerStatistics().get();
                    // getAsLong and get throw NoSuchElementException when min or max is absent, so
                    // the chosen statistics must carry both bounds.
                    values.add(integerStatistics.getMin().getAsLong());
                    values.add(integerStatistics.getMax().getAsLong());
                }
                else if (columnStatistics.getDoubleStatistics().isPresent()) {
                    DoubleStatistics doubleStatistics = columnStatistics.getDoubleStatistics().get();
                    values.add(doubleStatistics.getMin().getAsDouble());
                    values.add(doubleStatistics.getMax().getAsDouble());
                }
                else if (columnStatistics.getDecimalStatistics().isPresent()) {
                    DecimalStatistics decimalStatistics = columnStatistics.getDecimalStatistics().get();
                    values.add(decimalStatistics.getMin().get());
                    values.add(decimalStatistics.getMax().get());
                }
                else if (columnStatistics.getDateStatistics().isPresent()) {
                    DateStatistics dateStatistics = columnStatistics.getDateStatistics().get();
                    values.add(dateStatistics.getMin().get());
                    values.add(dateStatistics.getMax().get());
                }
                else if (columnStatistics.getBooleanStatistics().isPresent()) {
                    BooleanStatistics booleanStatistics = columnStatistics.getBooleanStatistics().get();
                    values.add(booleanStatistics.getTrueCount().getAsLong());
                    values.add(booleanStatistics.getFalseCount().getAsLong());
                    // For booleans the same list object is stored under both "boolean" and
                    // "values".
                    columnMap.put("boolean", values);
                }
                // If no typed statistics are present, "values" is an empty list while "parameters"
                // is still filled.
                columnMap.put("values", values);
                values = new LinkedList<>();
                // Both counts must be present, or getAsLong throws NoSuchElementException.
                values.add(columnStatistics.getNullsCount().getAsLong());
                values.add(columnStatistics.getDistinctValuesCount().getAsLong());
                columnMap.put("parameters", values);
            }
        }
        return columnMap;
    }

    public Map getViewData(ConnectorSession session, SchemaTableName viewName)
    {
        Map<String, Object> viewData = new HashMap<>();
        Table table = metastore.getTable(new HiveIdentity(session), viewName.getSchemaName(), viewName.getTableName()).get();
        StorageDescriptor sd =  table.getStorageDescriptor();
        viewData.put("inputFormat", sd.getInputFormat());
        viewData.put("outputFormat", sd.getOutputFormat());
        viewData.put("serdeLib", sd.getSerdeInfo().getSerializationLib());
        viewData.put("compressed", sd.isCompressed());
        viewData.put("numBuckets", sd.getNumBuckets());
        viewData.put("bucketsCols", sd.getBucketCols());
        viewData.put("sortCols", sd.getSortCols());
        viewData.put("tableType", table.getTableType());
        viewData.put("lastAccessTime", table.getLastAccessTime());

        viewData.put("parameters", table.getParameters());
        viewData.put("originalText", table.getViewOriginalText().get());
        viewData.put("expandedText", table.getViewExpandedText().get());
        return viewData;
    }

    public Map getDatabaseDetails(String databaseName)
    {
        Map<String, Object> db = new HashMap<>();
        Optional<Database> schema = metastore.getDatabase(databaseName);
        if (!schema.isPresent()) {
            throw new PrestoException(StandardErrorCode.SCHEMA_NOT_FOUND, "Database/Schema doesn't exist");
        }
        Database database = schema.get();
        Map<String, String> dbProperties = new HashMap<>(database.getParameters());
        // The flag is added only to the copied map that is returned. The stored database
        // parameters are not changed.
        dbProperties.put("cross_dc_small_table_roaming_enabled", "true");
        db.put("location", database.getLocation().orElse(""));
        db.put("ownerType", database.getOwnerType().name());
        db.put("ownerName", database.getOwnerName());
        db.put("comment", database.getComment().orElse(""));
        db.put("dbProperties", dbProperties);
        return db;
    }

    /**
     * Set table properties for given table
     *
     * @param session current session
     * @param tableHandle table handle to set properties to
     * @param properties table properties to be set
     */
    public void setProperties(ConnectorSession session, ConnectorTableHandle tableHandle, Map<String, String> properties)
    {
        // check Avro schema url must not set
        HiveTableHandle hiveTableHandle = (HiveTableHandle) tableHandle;
        failIfAvroSchemaIsSet(session, hiveTableHandle);

        // Only the names from the handle reach the metastore; no HiveIdentity is built for this
        // call.
        String databaseName = hiveTableHandle.getSchemaName();
        String tableName = hiveTableHandle.getTableName();
        // set the table properties through the metastore
        metastore.setProperties(databaseName, tableName, properties);
    }

    public void alterFileFormat(ConnectorSession session, ConnectorTableHandle tableHandle, Map<String, String> partitionDetails, String fileFormat)
    {
        HiveTableHandle hiveTableHandle = (HiveTableHandle) tableHandle;
        failIfAvroSchemaIsSet(session, hiveTableHandle);

        int partitionsCount = partitionDetails.size();
        List<String> partitionValueList = new ArrayList<>(partitionsCount);
        // Keys must name partition columns of the handle. The values come out in the map's
        // iteration order.
        if (partitionsCount > 0) {
            Map<String, HiveType> hiveColumnDetails = hiveTableHandle.getPartitionColumns()
                    .stream()
                    .collect(Collectors.toMap(HiveColumnHandle::getName, HiveColumnHandle::getHiveType));

            partitionValueList = partitionDetails.entrySet()
                    .stream()
                    .map(entry -> HivePartitionUtil.getHivePartitionValue(entry.getValue(),
                            hiveColumnDetails.get(entry.getKey()).toString()))
                    .collect(Collectors.toList());
        }
        metastore.alterFileFormat(new HiveIdentity(session), hiveTableHandle.getSchemaName(), hiveTableHandle.getTableName(), partitionValueList, fileFormat);
    }
}
