/*
 * Static helpers for the Hive connector: building column handles from a metastore table, turning
 * partition-name text into typed values, normalizing timestamp text, and a compare-and-set loop
 * for atomic references.
 */
package io.braberix.plugin.hive;

import com.google.common.collect.ImmutableList;

import io.airlift.slice.Slices;
import io.braberix.plugin.hive.metastore.Column;
import io.braberix.plugin.hive.metastore.Table;
import io.braberix.spi.predicate.NullableValue;
import io.braberix.spi.type.DecimalType;
import io.braberix.spi.type.Type;

import java.math.BigDecimal;
import java.time.DateTimeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.apache.hadoop.hive.common.type.Timestamp;
import org.joda.time.DateTimeZone;

import static io.braberix.plugin.hive.HiveColumnHandle.ColumnType.PARTITION_KEY;
import static io.braberix.plugin.hive.HiveColumnHandle.ColumnType.REGULAR;

public final class HiveUtil
{
    /**
     * The name Hive gives the partition of rows whose partition value is null.
     */
    public static final String HIVE_DEFAULT_DYNAMIC_PARTITION = "__HIVE_DEFAULT_PARTITION__";

    private HiveUtil()
    {
    }

    /**
     * Data columns come first and partition columns after them, each in metastore order, so a
     * table (x, y) partitioned by d yields x, y, d.
     */
    public static List<HiveColumnHandle> hiveColumnHandles(Table table)
    {
        ImmutableList.Builder<HiveColumnHandle> columns = ImmutableList.builder();
        for (Column column : table.getDataColumns()) {
            columns.add(new HiveColumnHandle(column.getName(), column.getType(), REGULAR));
        }
        for (Column column : table.getPartitionColumns()) {
            columns.add(new HiveColumnHandle(column.getName(), column.getType(), PARTITION_KEY));
        }
        return columns.build();
    }

    /**
     * The value of a partition column given as text, or a null value when the text is the default
     * partition name or does not parse as the column's type.
     */
    public static NullableValue parsePartitionValue(String partitionName, String value, Type type, DateTimeZone timeZone)
    {
        // The default partition name is checked before any parsing, so it maps to null for every
        // type.
        if (HIVE_DEFAULT_DYNAMIC_PARTITION.equals(value)) {
            return NullableValue.asNull(type);
        }
        try {
            switch (type.getTypeSignature().getBase()) {
                case "boolean":
                    // Only true or false, in any case, are accepted; "yes" gives null rather than
                    // false.
                    return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? NullableValue.of(type, Boolean.parseBoolean(value)) : NullableValue.asNull(type);
                case "tinyint":
                    // Out-of-range text, such as "300" for tinyint, throws NumberFormatException,
                    // which the catch turns into null; every integer width is stored as a long.
                    return NullableValue.of(type, (long) Byte.parseByte(value));
                case "smallint":
                    return NullableValue.of(type, (long) Short.parseShort(value));
                case "integer":
                    return NullableValue.of(type, (long) Integer.parseInt(value));
                case "bigint":
                    return NullableValue.of(type, Long.parseLong(value));
                case "double":
                    return NullableValue.of(type, Double.parseDouble(value));
                case "real":
                    // A real value is stored as the float's raw bits widened to long.
                    return NullableValue.of(type, (long) Float.floatToRawIntBits(Float.parseFloat(value)));
                case "decimal":
                    // setScale without a rounding mode: with scale 2, "1.2" becomes 1.20, while
                    // "1.234" throws ArithmeticException and gives null.
                    return NullableValue.of(type, new BigDecimal(value).setScale(((DecimalType) type).getScale()));
                case "timestamp":
                    // The parsed time is taken as local time in the given zone and converted to
                    // UTC millis; passing false means a local time in a zone's gap is not
                    // rejected.
                    return NullableValue.of(type, timeZone.convertLocalToUTC(Timestamp.valueOf(value).toEpochMilli(), false));
                default:
                    // Every other type, varchar for example, keeps the text as a UTF-8 slice.
                    return NullableValue.of(type, Slices.utf8Slice(value));
            }
        }
        catch (IllegalArgumentException | ArithmeticException | DateTimeException e) {
            return NullableValue.asNull(type);
        }
    }

    /**
     * A timestamp text in the form Hive writes it, such as "2020-01-01 10:00:00".
     */
    public static String parseTimestampString(String value)
    {
        // Unlike parsePartitionValue, this does not catch a parse failure, so it reaches the
        // caller.
        return Timestamp.valueOf(value).toString();
    }

    /**
     * Sets the value when the current one passes the test, retrying on concurrent change; tells
     * whether it was set.
     */
    public static <T> boolean setIf(AtomicReference<T> reference, T newValue, Predicate<T> predicate)
    {
        // Retries only when another thread changed the value between get and compareAndSet; the
        // predicate is tested again on each new value, and a false test ends the loop.
        while (true) {
            T current = reference.get();
            if (!predicate.test(current)) {
                return false;
            }
            if (reference.compareAndSet(current, newValue)) {
                return true;
            }
        }
    }
}
