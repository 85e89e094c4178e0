package io.braberix.plugin.hive;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.metastore.utils.FileUtils;

public class HivePartitionManager
{
    /**
     * The values of a partition name, in order: "a=1/b=x%2Fy" gives [1, x/y].
     */
    public static List<String> extractPartitionValues(String partitionName)
    {
        List<String> values = new ArrayList<>();
        for (String part : partitionName.split("/")) {
            values.add(FileUtils.unescapePathName(part.substring(part.indexOf('=') + 1)));
        }
        return values;
    }
}
