package io.braberix.plugin.hive;

import com.huawei.hetu.plugin.hive.HetuHiveMetadata;

import io.braberix.plugin.hive.metastore.HiveMetastore;
import io.braberix.plugin.hive.metastore.SemiTransactionalHiveMetastore;
import io.braberix.spi.type.TypeManager;

import java.util.Optional;

import javax.inject.Inject;

import org.joda.time.DateTimeZone;

/**
 * Makes the metadata of one transaction, over a metastore transaction of its own.
 */
public class HiveMetadataFactory
{
    private static final String VERSION = "1.0";

    private final HiveMetastore metastore;
    private final HdfsEnvironment hdfsEnvironment;
    private final TypeManager typeManager;
    private final LocationService locationService;
    private final TypeTranslator typeTranslator;
    private final DateTimeZone timeZone;

    @Inject
    public HiveMetadataFactory(HiveMetastore metastore, HdfsEnvironment hdfsEnvironment, TypeManager typeManager, LocationService locationService, TypeTranslator typeTranslator,
            HiveConfig config)
    {
        this.metastore = metastore;
        this.hdfsEnvironment = hdfsEnvironment;
        this.typeManager = typeManager;
        this.locationService = locationService;
        this.typeTranslator = typeTranslator;
        this.timeZone = DateTimeZone.forID(config.getTimeZone());
    }

    /**
     * Writes are checked against the time zone and refused on non-managed tables; the
     * metadata's parameters that nothing here reads (vacuum, statistics, views, executors) are left
     * empty.
     */
    public HiveMetadata create()
    {
        return new HetuHiveMetadata(new SemiTransactionalHiveMetastore(metastore, hdfsEnvironment), hdfsEnvironment, new HivePartitionManager(), timeZone,
                false, false, false, false, true, typeManager, locationService, null, typeTranslator, VERSION, null, null,
                false, 0, 0, null, Optional.empty(), null, false);
    }
}
