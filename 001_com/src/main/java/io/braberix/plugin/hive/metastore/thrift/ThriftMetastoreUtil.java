/*
 * Converts in both directions between the connector's metastore model (databases, tables,
 * partitions, column statistics) and the Thrift structs the metastore speaks. Outgoing tables and
 * partitions share makeStorageDescriptor, and incoming ones share fromMetastoreApiStorage, so
 * storage format, location, serde parameters and bucketing are mapped in one place each way. Basic
 * statistics travel as string entries in the parameters map under Hive's key names:
 * toMetastoreApiPartition writes them and getHiveBasicStatistics parses them. On the way in, null
 * parameter maps, column lists and locations become empty values, and empty or null optional text
 * becomes an empty Optional.
 */
package io.braberix.plugin.hive.metastore.thrift;

import io.braberix.plugin.hive.HiveBasicStatistics;
import io.braberix.plugin.hive.HiveBucketProperty;
import io.braberix.plugin.hive.HiveType;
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
import io.braberix.plugin.hive.metastore.SortingColumn;
import io.braberix.plugin.hive.metastore.Storage;
import io.braberix.plugin.hive.metastore.StorageFormat;
import io.braberix.plugin.hive.metastore.Table;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalLong;

import org.apache.hadoop.hive.metastore.api.ColumnStatisticsData;
import org.apache.hadoop.hive.metastore.api.ColumnStatisticsObj;
import org.apache.hadoop.hive.metastore.api.Date;
import org.apache.hadoop.hive.metastore.api.Decimal;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Order;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.thrift.TBase;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.meta_data.FieldMetaData;

import static com.google.common.base.Strings.emptyToNull;
import static com.google.common.collect.ImmutableList.toImmutableList;

/**
 * Converts between the metastore's Thrift objects and the connector's metastore model.
 */
public final class ThriftMetastoreUtil
{
    /**
     * Hive's parameter keys for basic statistics; the same keys are written on the way out and
     * parsed on the way in.
     */
    private static final String NUM_FILES = "numFiles";
    private static final String NUM_ROWS = "numRows";
    private static final String RAW_DATA_SIZE = "rawDataSize";
    private static final String TOTAL_SIZE = "totalSize";
    /**
     * Parameter whose value decides the bucketing version read back in fromMetastoreApiStorage.
     */
    private static final String BUCKETING_VERSION = "bucketing_version";

    private ThriftMetastoreUtil()
    {
    }

    /**
     * The Thrift partition, with the basic statistics written into its parameters as Hive keeps
     * them.
     */
    public static org.apache.hadoop.hive.metastore.api.Partition toMetastoreApiPartition(PartitionWithStatistics partitionWithStatistics)
    {
        Partition partition = partitionWithStatistics.getPartition();
        // A copy, so adding the statistics keys leaves the model partition's own parameter map as
        // it was.
        Map<String, String> parameters = new HashMap<>(partition.getParameters());
        HiveBasicStatistics statistics = partitionWithStatistics.getStatistics().getBasicStatistics();
        // Only present statistics are written, so an absent one keeps any value already under its
        // key; for example, an empty row count leaves an earlier numRows entry in place.
        statistics.getFileCount().ifPresent(value -> parameters.put(NUM_FILES, String.valueOf(value)));
        statistics.getRowCount().ifPresent(value -> parameters.put(NUM_ROWS, String.valueOf(value)));
        statistics.getInMemoryDataSizeInBytes().ifPresent(value -> parameters.put(RAW_DATA_SIZE, String.valueOf(value)));
        statistics.getOnDiskDataSizeInBytes().ifPresent(value -> parameters.put(TOTAL_SIZE, String.valueOf(value)));
        org.apache.hadoop.hive.metastore.api.Partition result = new org.apache.hadoop.hive.metastore.api.Partition();
        result.setDbName(partition.getDatabaseName());
        result.setTableName(partition.getTableName());
        result.setValues(partition.getValues());
        result.setSd(makeStorageDescriptor(partition.getColumns(), partition.getStorage()));
        result.setParameters(parameters);
        return result;
    }

    public static org.apache.hadoop.hive.metastore.api.Table toMetastoreApiTable(Table table)
    {
        org.apache.hadoop.hive.metastore.api.Table result = new org.apache.hadoop.hive.metastore.api.Table();
        result.setDbName(table.getDatabaseName());
        result.setTableName(table.getTableName());
        result.setOwner(table.getOwner());
        result.setTableType(table.getTableType());
        // Unlike the partition path, table parameters go out as given, with no statistics keys
        // added.
        result.setParameters(table.getParameters());
        result.setPartitionKeys(toMetastoreApiColumns(table.getPartitionColumns()));
        result.setSd(makeStorageDescriptor(table.getDataColumns(), table.getStorage()));
        return result;
    }

    private static StorageDescriptor makeStorageDescriptor(List<Column> columns, Storage storage)
    {
        StorageDescriptor sd = new StorageDescriptor();
        sd.setCols(toMetastoreApiColumns(columns));
        // An empty location is sent as null, and fromMetastoreApiStorage turns a null location
        // back into the empty string, so the round trip keeps it empty.
        sd.setLocation(emptyToNull(storage.getLocation()));
        // The serde name is left null; only the serialization library and the serde parameters are
        // set.
        sd.setSerdeInfo(new SerDeInfo(null, storage.getStorageFormat().getSerDe(), storage.getSerdeParameters()));
        sd.setInputFormat(storage.getStorageFormat().getInputFormat());
        sd.setOutputFormat(storage.getStorageFormat().getOutputFormat());
        // The descriptor's own parameters always go out empty; the storage's parameters travel in
        // the serde info instead.
        sd.setParameters(Map.of());
        // Without a bucket property the descriptor is marked unbucketed: -1 buckets, and empty
        // bucket and sort column lists.
        sd.setNumBuckets(storage.getBucketProperty().map(HiveBucketProperty::getBucketCount).orElse(-1));
        sd.setBucketCols(storage.getBucketProperty().map(HiveBucketProperty::getBucketedBy).orElse(List.of()));
        // Ascending becomes order 1 and descending 0; fromMetastoreApiStorage reads only 1 as
        // ascending, so the pair round-trips.
        sd.setSortCols(storage.getBucketProperty().map(HiveBucketProperty::getSortedBy).orElse(List.of()).stream()
                .map(column -> new Order(column.getColumnName(), column.isAscending() ? 1 : 0))
                .collect(toImmutableList()));
        return sd;
    }

    private static List<FieldSchema> toMetastoreApiColumns(List<Column> columns)
    {
        // The Hive type travels as its string form, and an absent comment as null.
        return columns.stream()
                .map(column -> new FieldSchema(column.getName(), column.getType().toString(), column.getComment().orElse(null)))
                .collect(toImmutableList());
    }

    public static Database fromMetastoreApiDatabase(org.apache.hadoop.hive.metastore.api.Database database)
    {
        // A null location, description or parameter map becomes an empty value, while owner name
        // and type are passed through even when null.
        return new Database(
                Optional.ofNullable(database.getLocationUri()),
                database.getOwnerName(),
                database.getOwnerType(),
                Optional.ofNullable(database.getDescription()),
                database.getParameters() == null ? Map.of() : database.getParameters());
    }

    public static Table fromMetastoreApiTable(org.apache.hadoop.hive.metastore.api.Table table)
    {
        // A table without a storage descriptor throws NullPointerException at sd.getCols(); null
        // column lists, parameters and view texts are tolerated.
        StorageDescriptor sd = table.getSd();
        // This one map feeds both the model table and the bucketing-version lookup in
        // fromMetastoreApiStorage.
        Map<String, String> parameters = table.getParameters() == null ? Map.of() : table.getParameters();
        // The raw Thrift descriptor is kept alongside the converted storage, and an empty view
        // text becomes absent, the same as null.
        return new Table(
                table.getDbName(),
                table.getTableName(),
                table.getOwner(),
                table.getTableType(),
                fromMetastoreApiColumns(sd.getCols()),
                fromMetastoreApiColumns(table.getPartitionKeys()),
                fromMetastoreApiStorage(Storage.builder(), sd, parameters).build(),
                sd,
                parameters,
                Optional.ofNullable(emptyToNull(table.getViewOriginalText())),
                Optional.ofNullable(emptyToNull(table.getViewExpandedText())),
                table.getLastAccessTime());
    }

    public static Partition fromMetastoreApiPartition(org.apache.hadoop.hive.metastore.api.Partition partition)
    {
        // The partition's own parameters, not its table's, decide the partition's bucketing
        // version.
        Map<String, String> parameters = partition.getParameters() == null ? Map.of() : partition.getParameters();
        return Partition.builder()
                .setDatabaseName(partition.getDbName())
                .setTableName(partition.getTableName())
                .setValues(partition.getValues())
                .setColumns(fromMetastoreApiColumns(partition.getSd().getCols()))
                .setParameters(parameters)
                .withStorage(builder -> fromMetastoreApiStorage(builder, partition.getSd(), parameters))
                .build();
    }

    private static List<Column> fromMetastoreApiColumns(List<FieldSchema> fields)
    {
        // A null field list becomes an empty list, and an empty comment becomes absent.
        return fields == null ? List.of() : fields.stream()
                .map(field -> new Column(field.getName(), new HiveType(field.getType()), Optional.ofNullable(emptyToNull(field.getComment()))))
                .collect(toImmutableList());
    }

    private static Storage.Builder fromMetastoreApiStorage(Storage.Builder builder, StorageDescriptor sd, Map<String, String> parameters)
    {
        // serdeInfo is dereferenced unchecked below for the library and the parameters, so a
        // descriptor without it throws NullPointerException.
        SerDeInfo serdeInfo = sd.getSerdeInfo();
        Optional<HiveBucketProperty> bucketProperty = Optional.empty();
        // A bucket property is built only when the count is positive and at least one bucket
        // column is named; 8 buckets with no columns, or columns with -1 buckets, both read as
        // unbucketed.
        if (sd.getNumBuckets() > 0 && sd.getBucketCols() != null && !sd.getBucketCols().isEmpty()) {
            // Only the exact string 2 selects version 2; a missing key, 1 or any other value gives
            // version 1.
            HiveBucketProperty.BucketingVersion version = "2".equals(parameters.get(BUCKETING_VERSION))
                    ? HiveBucketProperty.BucketingVersion.BUCKETING_V2
                    : HiveBucketProperty.BucketingVersion.BUCKETING_V1;
            // Order code 1 means ascending, and every other code, such as 0, reads as descending;
            // a null sort list gives no sort columns.
            List<SortingColumn> sortedBy = sd.getSortCols() == null ? List.of() : sd.getSortCols().stream()
                    .map(order -> new SortingColumn(order.getCol(), order.getOrder() == 1))
                    .collect(toImmutableList());
            bucketProperty = Optional.of(new HiveBucketProperty(sd.getBucketCols(), version, sd.getNumBuckets(), sortedBy));
        }
        // A null location becomes the empty string and null serde parameters an empty map,
        // matching what makeStorageDescriptor sends out.
        return builder
                .setStorageFormat(StorageFormat.create(serdeInfo.getSerializationLib(), sd.getInputFormat(), sd.getOutputFormat()))
                .setLocation(sd.getLocation() == null ? "" : sd.getLocation())
                .setBucketProperty(bucketProperty)
                .setSerdeParameters(serdeInfo.getParameters() == null ? Map.of() : serdeInfo.getParameters());
    }

    public static HiveBasicStatistics getHiveBasicStatistics(Map<String, String> parameters)
    {
        // Each key is read on its own, so a map holding only numRows=2 gives a row count of 2 and
        // the other three absent.
        return new HiveBasicStatistics(
                parseLong(parameters.get(NUM_FILES)),
                parseLong(parameters.get(NUM_ROWS)),
                parseLong(parameters.get(RAW_DATA_SIZE)),
                parseLong(parameters.get(TOTAL_SIZE)));
    }

    private static OptionalLong parseLong(String value)
    {
        // A present but non-numeric value throws NumberFormatException instead of reading as
        // absent; "12" gives 12 and null gives empty.
        return value == null ? OptionalLong.empty() : OptionalLong.of(Long.parseLong(value));
    }

    @SuppressWarnings("unchecked")
    public static HiveColumnStatistics fromMetastoreApiColumnStatistics(ColumnStatisticsObj statistics)
    {
        // The union holds exactly one statistics struct, and getSetField says which kind it is.
        ColumnStatisticsData data = statistics.getStatsData();
        // Every kind of column statistics is a Thrift struct with the same field names
        // (lowValue, highValue, numNulls, numDVs, ...), so they are read by name.
        Map<String, Object> fields = new HashMap<>();
        // The cast exposes the generic field-by-id methods that every Thrift struct has, so the
        // same code reads each kind.
        TBase<?, TFieldIdEnum> struct = (TBase<?, TFieldIdEnum>) data.getFieldValue();
        // Only fields marked set are copied, so an unset lowValue stays out of the map and later
        // reads as absent rather than as a default 0.
        FieldMetaData.getStructMetaDataMap(struct.getClass()).keySet().stream()
                .filter(struct::isSet)
                .forEach(field -> fields.put(field.getFieldName(), struct.getFieldValue(field)));
        Optional<IntegerStatistics> integerStatistics = Optional.empty();
        Optional<DoubleStatistics> doubleStatistics = Optional.empty();
        Optional<DecimalStatistics> decimalStatistics = Optional.empty();
        Optional<DateStatistics> dateStatistics = Optional.empty();
        Optional<BooleanStatistics> booleanStatistics = Optional.empty();
        // The kind decides which typed statistics object is filled, and the others stay empty;
        // kinds not listed, such as string or binary statistics, reach default and yield only the
        // null and distinct counts.
        switch (data.getSetField()) {
            case LONG_STATS:
                // In long statistics the bounds come out of the map as Long values, which
                // optionalLong casts.
                integerStatistics = Optional.of(new IntegerStatistics(optionalLong(fields.get("lowValue")), optionalLong(fields.get("highValue"))));
                break;
            case DOUBLE_STATS:
                doubleStatistics = Optional.of(new DoubleStatistics(optionalDouble(fields.get("lowValue")), optionalDouble(fields.get("highValue"))));
                break;
            case DECIMAL_STATS:
                decimalStatistics = Optional.of(new DecimalStatistics(
                        Optional.ofNullable((Decimal) fields.get("lowValue")).map(ThriftMetastoreUtil::fromMetastoreDecimal),
                        Optional.ofNullable((Decimal) fields.get("highValue")).map(ThriftMetastoreUtil::fromMetastoreDecimal)));
                break;
            case DATE_STATS:
                // Dates are counts of days since the Unix epoch, turned into calendar dates by
                // LocalDate.ofEpochDay.
                dateStatistics = Optional.of(new DateStatistics(
                        Optional.ofNullable((Date) fields.get("lowValue")).map(date -> LocalDate.ofEpochDay(date.getDaysSinceEpoch())),
                        Optional.ofNullable((Date) fields.get("highValue")).map(date -> LocalDate.ofEpochDay(date.getDaysSinceEpoch()))));
                break;
            case BOOLEAN_STATS:
                // The true and false counts are read with the same long reader as integer bounds.
                booleanStatistics = Optional.of(new BooleanStatistics(optionalLong(fields.get("numTrues")), optionalLong(fields.get("numFalses"))));
                break;
            default:
                break;
        }
        // Null and distinct counts are read for every kind; a kind without a numDVs field, such as
        // boolean, gets an absent distinct count.
        return new HiveColumnStatistics(integerStatistics, doubleStatistics, decimalStatistics, dateStatistics, booleanStatistics,
                optionalLong(fields.get("numNulls")), optionalLong(fields.get("numDVs")));
    }

    private static OptionalLong optionalLong(Object value)
    {
        // The cast expects a Long; any other boxed type throws ClassCastException.
        return value == null ? OptionalLong.empty() : OptionalLong.of((Long) value);
    }

    private static OptionalDouble optionalDouble(Object value)
    {
        return value == null ? OptionalDouble.empty() : OptionalDouble.of((Double) value);
    }

    private static BigDecimal fromMetastoreDecimal(Decimal decimal)
    {
        // The unscaled bytes are read as a big-endian two's-complement integer and then scaled, so
        // unscaled 12345 with scale 2 gives 123.45.
        return new BigDecimal(new BigInteger(decimal.getUnscaled()), decimal.getScale());
    }
}
