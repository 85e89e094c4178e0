/*
 * Error codes the connector reports, grouped by failing area: metastore, file system, schema, time
 * zone, format and unknown.
 */
package io.braberix.plugin.hive;

import io.braberix.spi.ErrorCodeSupplier;

public enum HiveErrorCode
        implements ErrorCodeSupplier
{
    HIVE_METASTORE_ERROR,
    HIVE_FILESYSTEM_ERROR,
    HIVE_SCHEMA_MISMATCH,
    HIVE_TIMEZONE_MISMATCH,
    HIVE_UNKNOWN_ERROR,
    HIVE_UNSUPPORTED_FORMAT,
}
