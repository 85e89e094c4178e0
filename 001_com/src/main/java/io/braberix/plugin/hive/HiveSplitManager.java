/*
 * Builds the split source for a scan. It resolves the table in the metastore as the session user
 * and gathers one storage location per partition, or the table's own location when it is
 * unpartitioned. It then lists the files directly under each location. The file filter is chosen
 * from the table's input format, and each file found becomes a split tagged with its partition
 * name. Listing happens eagerly inside getSplits, so the returned source has either received all
 * its splits or recorded a failure.
 */
package io.braberix.plugin.hive;

import com.huawei.hetu.plugin.hive.util.HetuHoodieROTablePathFilter;

import io.braberix.plugin.hive.authentication.HiveIdentity;
import io.braberix.plugin.hive.metastore.HiveMetastore;
import io.braberix.plugin.hive.metastore.Table;
import io.braberix.spi.connector.ConnectorSession;
import io.braberix.spi.connector.ConnectorSplitManager;
import io.braberix.spi.connector.ConnectorSplitSource;
import io.braberix.spi.connector.ConnectorTableHandle;
import io.braberix.spi.connector.ConnectorTransactionHandle;
import io.braberix.spi.connector.TableNotFoundException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hudi.hadoop.HoodieParquetInputFormat;

/**
 * Lists the files of the table's location, or of its partitions' locations, into a split source.
 * Hudi read-optimized tables list only the latest version of each file, as the session user.
 */
public class HiveSplitManager
        implements ConnectorSplitManager
{
    private final HiveMetastore metastore;
    private final HdfsEnvironment hdfsEnvironment;
    /**
     * Hadoop configuration, passed only to the Hudi path filter.
     */
    private final Configuration configuration;

    @Inject
    public HiveSplitManager(HiveMetastore metastore, HdfsEnvironment hdfsEnvironment, Configuration configuration)
    {
        this.metastore = metastore;
        this.hdfsEnvironment = hdfsEnvironment;
        this.configuration = configuration;
    }

    @Override
    public ConnectorSplitSource getSplits(ConnectorTransactionHandle transaction, ConnectorSession session, ConnectorTableHandle tableHandle)
    {
        // Assumes the handle is this connector's own; any other handle type fails the cast.
        HiveTableHandle handle = (HiveTableHandle) tableHandle;
        HiveIdentity identity = new HiveIdentity(session);
        // A table missing from the metastore ends the call with TableNotFoundException before any
        // listing.
        Table table = metastore.getTable(identity, handle.getSchemaName(), handle.getTableName()).orElseThrow(() -> new TableNotFoundException(handle.getSchemaTableName()));
        // TreeMap keeps locations sorted by partition name, so splits are queued in that order,
        // for example a=1 before a=2.
        Map<String, String> locations = new TreeMap<>();
        if (table.getPartitionColumns().isEmpty()) {
            // The empty key marks an unpartitioned table and becomes each split's partition name.
            locations.put("", table.getStorage().getLocation());
        }
        else {
            // When the metastore returns no name list, the table is treated as having no
            // partitions and yields no splits.
            List<String> names = metastore.getPartitionNames(identity, handle.getSchemaName(), handle.getTableName()).orElse(List.of());
            // Partitions that are named but come back empty are skipped.
            metastore.getPartitionsByNames(identity, handle.getSchemaName(), handle.getTableName(), names)
                    .forEach((name, partition) -> partition.ifPresent(value -> locations.put(name, value.getStorage().getLocation())));
        }
        HdfsEnvironment.HdfsContext context = new HdfsEnvironment.HdfsContext(session, handle.getSchemaName(), handle.getTableName());
        // Hudi read-optimized tables are recognised by the exact input format class name and use
        // the Hudi filter; other tables skip names starting with a dot or an underscore.
        PathFilter filter = HoodieParquetInputFormat.class.getName().equals(table.getStorage().getStorageFormat().getInputFormat())
                ? new HetuHoodieROTablePathFilter(configuration, hdfsEnvironment, context)
                : path -> !path.getName().startsWith(".") && !path.getName().startsWith("_");
        HiveSplitSource splitSource = new HiveSplitSource();
        try {
            for (Map.Entry<String, String> location : locations.entrySet()) {
                Path path = new Path(location.getValue());
                FileSystem fileSystem = hdfsEnvironment.getFileSystem(context, path);
                // A location that does not exist on the file system contributes no splits rather
                // than an error.
                if (fileSystem.exists(path)) {
                    // listStatus is not recursive, so only entries directly in the location are
                    // seen, and the isFile check drops subdirectories.
                    for (FileStatus file : fileSystem.listStatus(path, filter)) {
                        if (file.isFile()) {
                            splitSource.addToQueue(new HiveSplit(file.getPath().toString(), location.getKey()));
                        }
                    }
                }
            }
            // The end is marked only after every location is listed, so the source cannot report
            // finished while listing is still going on.
            splitSource.noMoreSplits();
        }
        catch (IOException e) {
            // The failure is recorded in the source rather than thrown, so the caller meets it
            // when it asks getNextBatch for a batch.
            splitSource.fail(e);
        }
        return splitSource;
    }
}
