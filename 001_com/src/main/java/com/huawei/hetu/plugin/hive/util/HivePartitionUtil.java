/*
 * Rewrites a partition value string into the text Hive uses for the given column type, so the same
 * value written in different ways yields one string. Types not matched below are returned
 * unchanged.
 */
package com.huawei.hetu.plugin.hive.util;

import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.hive.common.type.Timestamp;
import org.joda.time.DateTimeZone;

public class HivePartitionUtil
{
    private HivePartitionUtil()
    {}

    public static String getHivePartitionValue(String partitionValue, String partitionType)
    {
        String value = partitionValue;
        if (partitionType.startsWith("decimal")) {
            // standardize the partition values(ex:15.00 to 15) stored under hive catalog
            value = new BigDecimal(partitionValue).stripTrailingZeros().toPlainString();
        }
        else if ("float".equalsIgnoreCase(partitionType) || "real".equalsIgnoreCase(partitionType)) {
            // Parsing and printing again normalizes the text, so "1" becomes "1.0"; malformed
            // input throws NumberFormatException.
            value = String.valueOf(Float.parseFloat(partitionValue));
        }
        else if ("double".equalsIgnoreCase(partitionType)) {
            value = String.valueOf(Double.parseDouble(partitionValue));
        }
        else if ("date".equalsIgnoreCase(partitionType)) {
            long epochDay = LocalDate.parse(partitionValue).toEpochDay();
            // The epoch day gives midnight UTC in millis; getMillisKeepLocal shifts it to midnight
            // in the JVM default zone, which java.sql.Date prints, so "2020-03-01" prints back as
            // the same day.
            long dateInMillis = DateTimeZone.UTC.getMillisKeepLocal(DateTimeZone.getDefault(), TimeUnit.DAYS.toMillis(epochDay));
            Date date = new Date(dateInMillis);
            value = String.valueOf(date);
        }
        else if ("timestamp".equalsIgnoreCase(partitionType)) {
            Timestamp timestamp = Timestamp.valueOf(partitionValue);
            value = String.valueOf(timestamp);
        }
        else if (partitionType.startsWith("char")) {
            // Reads the length between the parentheses, 5 for "char(5)", then pads "ab" to "ab
            // "; longer values are left as they are.
            String charLength = partitionType.substring(
                    partitionType.indexOf('(') + 1, partitionType.indexOf(')'));
            value = Strings.padEnd(partitionValue, Integer.parseInt(charLength), ' ');
        }

        return value;
    }
}
