/*
 * Checks and file-system helpers used before a write: whether a table may be written, whether a
 * column type can be written, whether a path's file system is S3, and creating a directory with
 * failures turned into engine errors.
 */
package io.braberix.plugin.hive;

import io.braberix.plugin.hive.metastore.Table;
import io.braberix.spi.PrestoException;

import java.io.IOException;
import java.util.Set;

import org.apache.hadoop.fs.Path;

import static io.braberix.plugin.hive.HiveErrorCode.HIVE_FILESYSTEM_ERROR;
import static io.braberix.spi.StandardErrorCode.NOT_SUPPORTED;
import static org.apache.hadoop.hive.metastore.TableType.MANAGED_TABLE;

public final class HiveWriteUtils
{
    /**
     * It has one constant, CREATE_TABLE, and is passed to LocationService.forExistingTable.
     */
    public enum OpertionType
    {
        CREATE_TABLE,
    }

    /**
     * Matched against base names, so type parameters do not matter.
     */
    private static final Set<String> WRITABLE_TYPES = Set.of(
            "boolean", "tinyint", "smallint", "int", "bigint", "float", "double", "decimal", "string", "varchar", "char", "date", "timestamp", "binary");
    private static final Set<String> S3_SCHEMES = Set.of("s3", "s3a", "s3n");

    private HiveWriteUtils()
    {
    }

    public static void checkTableIsWritable(Table table, boolean writesToNonManagedTablesEnabled, HiveACIDWriteType writeType)
    {
        // With the flag on, every table type passes; with it off, only MANAGED_TABLE does.
        if (!writesToNonManagedTablesEnabled && !MANAGED_TABLE.name().equals(table.getTableType())) {
            throw new PrestoException(NOT_SUPPORTED, "Cannot write to non-managed Hive table");
        }
    }

    public static boolean isWritableType(HiveType type)
    {
        // decimal(10,2) has base decimal and is writable; array<int> has no '(', so its base is
        // the whole text and it is not writable.
        return WRITABLE_TYPES.contains(type.getBaseName());
    }

    public static boolean isS3FileSystem(HdfsEnvironment.HdfsContext context, HdfsEnvironment hdfsEnvironment, Path path)
            throws IOException
    {
        // Tests the scheme of the file system the path resolves to, not the path's own text; s3,
        // s3a and s3n all count.
        return S3_SCHEMES.contains(hdfsEnvironment.getFileSystem(context, path).getUri().getScheme());
    }

    public static void createDirectory(HdfsEnvironment.HdfsContext context, HdfsEnvironment hdfsEnvironment, Path path)
    {
        try {
            // mkdirs returning false and an IOException both become HIVE_FILESYSTEM_ERROR, and the
            // IOException is kept as the cause.
            if (!hdfsEnvironment.getFileSystem(context, path).mkdirs(path)) {
                throw new PrestoException(HIVE_FILESYSTEM_ERROR, "Failed to create directory: " + path);
            }
        }
        catch (IOException e) {
            throw new PrestoException(HIVE_FILESYSTEM_ERROR, "Failed to create directory: " + path, e);
        }
    }
}
