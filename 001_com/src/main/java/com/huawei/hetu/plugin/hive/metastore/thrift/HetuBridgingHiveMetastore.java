/*
 * Implements schema, table, view and partition changes on top of a ThriftMetastore delegate,
 * extending BridgingHiveMetastore. Most changes read a Thrift Database, Table or Partition from
 * the delegate, mutate its storage descriptor, parameters or owner in place, and write the whole
 * object back with alterDatabase, alterTable, alterPartition or alterPartitions. Checks run before
 * the write: missing objects raise not-found exceptions, and unsupported requests raise
 * PrestoException, mostly NOT_SUPPORTED, before anything is written. Column and file-format
 * changes act on one partition when partition values are given, and on the table otherwise.
 * Truncate, partition add, drop, rename and exchange, and the transaction list are passed straight
 * to the delegate.
 */
package com.huawei.hetu.plugin.hive.metastore.thrift;

import io.braberix.plugin.hive.HiveStorageFormat;
import io.braberix.plugin.hive.HiveType;
import io.braberix.plugin.hive.PartitionNotFoundException;
import io.braberix.plugin.hive.TypeTranslator;
import io.braberix.plugin.hive.authentication.HiveIdentity;
import io.braberix.plugin.hive.metastore.PartitionWithStatistics;
import io.braberix.plugin.hive.metastore.StorageFormat;
import io.braberix.plugin.hive.metastore.thrift.BridgingHiveMetastore;
import io.braberix.plugin.hive.metastore.thrift.ThriftMetastore;
import io.braberix.spi.PrestoException;
import io.braberix.spi.connector.ColumnMetadata;
import io.braberix.spi.connector.SchemaNotFoundException;
import io.braberix.spi.connector.SchemaTableName;
import io.braberix.spi.connector.TableNotFoundException;
import io.braberix.spi.connector.ViewNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.hadoop.hive.common.ValidTxnList;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Order;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.PrincipalType;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.ql.io.AcidUtils;

import static io.braberix.spi.StandardErrorCode.COLUMN_ALREADY_EXISTS;
import static io.braberix.spi.StandardErrorCode.COLUMN_NOT_FOUND;
import static io.braberix.spi.StandardErrorCode.INVALID_PRIVILEGE;
import static io.braberix.spi.StandardErrorCode.NOT_SUPPORTED;

public class HetuBridgingHiveMetastore
        extends BridgingHiveMetastore
{
    /**
     * The same ThriftMetastore given to the superclass, kept here so the overrides below can read
     * and write raw Thrift objects through it.
     */
    private final ThriftMetastore delegate;

    /**
     * Injection supplies the delegate; one instance serves both the superclass and this class's
     * overrides.
     */
    @Inject
    public HetuBridgingHiveMetastore(ThriftMetastore delegate)
    {
        super(delegate);
        this.delegate = delegate;
    }

    @Override
    public void setDatabaseOwner(HiveIdentity identity, String databaseName, String ownerName, String ownerType)
    {
        // ROLE is rejected in any letter case before the database is fetched. Any other value goes
        // to PrincipalType.valueOf, which accepts only an exact enum constant name, so lower-case
        // "user" passes this check but fails there with IllegalArgumentException.
        if (ownerType.equalsIgnoreCase("ROLE")) {
            throw new PrestoException(INVALID_PRIVILEGE, "ERROR: alter schema's ownertype ROLE is not supported, now just support user");
        }
        // The whole Database is fetched and sent back so that alterDatabase keeps every field
        // except owner type and name.
        Database database = delegate.getDatabase(databaseName).orElseThrow(() -> new SchemaNotFoundException(databaseName));
        database.setOwnerType(PrincipalType.valueOf(ownerType));
        database.setOwnerName(ownerName);
        delegate.alterDatabase(identity, databaseName, database);
    }

    @Override
    public void setDatabaseDbProperties(HiveIdentity identity, String databaseName, Map<String, String> dbProperties)
    {
        Database database = delegate.getDatabase(databaseName).orElseThrow(() -> new SchemaNotFoundException(databaseName));
        // The requested properties are merged into the existing parameter map: matching keys are
        // overwritten and the others are kept. For example {a=1, b=2} merged with {b=3, c=4} gives
        // {a=1, b=3, c=4}.
        Map<String, String> parameters = database.getParameters();
        dbProperties.entrySet().stream().forEach(x -> {
            parameters.put(x.getKey(), x.getValue());
        });
        database.setParameters(parameters);
        delegate.alterDatabase(identity, databaseName, database);
    }

    @Override
    public void addColumns(HiveIdentity identity, String databaseName, String tableName, List<ColumnMetadata> columns, TypeTranslator typeTranslator, List<String> partitionValueList, Boolean isCascade)
    {
        // The table must exist even when only a partition is changed, so a missing table gives
        // TableNotFoundException before any partition lookup.
        Optional<Table> source = delegate.getTable(identity, databaseName, tableName);
        if (!source.isPresent()) {
            throw new TableNotFoundException(new SchemaTableName(databaseName, tableName));
        }
        // With partition values given, only that partition's columns change. The table is left as
        // is and isCascade is not used.
        if (partitionValueList.size() > 0) {
            Optional<Partition> partitionOptional = delegate.getPartition(
                    identity, databaseName, tableName, partitionValueList);
            if (!partitionOptional.isPresent()) {
                throw new PartitionNotFoundException(new SchemaTableName(databaseName, tableName), partitionValueList,
                        String.format("Specified partition not found in '%s'", tableName));
            }
            Partition partition = partitionOptional.get();
            StorageDescriptor partitionSd = partition.getSd();
            // New columns are appended after the partition's existing columns, in the given order.
            // Each type is converted with HiveType.toHiveType and stored as its Hive type string.
            // Names are not checked against existing columns here.
            for (ColumnMetadata x : columns) {
                partitionSd.getCols().add(new FieldSchema(x.getName(), HiveType.toHiveType(typeTranslator, x.getType()).toString(), x.getComment()));
            }
            delegate.alterPartition(identity, databaseName, tableName, partition);
        }
        else {
            // The new columns go only into the table's storage descriptor; the isCascade flag
            // passed to alterTable comes straight from the caller.
            Table table = source.get();
            for (ColumnMetadata x : columns) {
                table.getSd().getCols().add(new FieldSchema(x.getName(), HiveType.toHiveType(typeTranslator, x.getType()).toString(), x.getComment()));
            }
            delegate.alterTable(identity, databaseName, tableName, table, isCascade);
        }
    }

    @Override
    public void replaceColumns(HiveIdentity identity, String databaseName, String tableName, List<ColumnMetadata> columns, TypeTranslator typeTranslator, List<String> partitionValueList, Boolean isCascade)
    {
        // The partition branch does no separate table lookup, so a missing table or partition
        // surfaces as PartitionNotFoundException or from the delegate.
        if (partitionValueList.size() > 0) {
            Optional<Partition> partitionOptional = delegate.getPartition(
                    identity, databaseName, tableName, partitionValueList);
            if (!partitionOptional.isPresent()) {
                throw new PartitionNotFoundException(new SchemaTableName(databaseName, tableName), partitionValueList,
                        String.format("Specified partition not found in '%s'", tableName));
            }
            Partition partition = partitionOptional.get();
            StorageDescriptor partitionSd = partition.getSd();
            // oldColumn is the very list getCols returns, since Thrift getters hand back the field
            // itself. removeAll therefore empties it, and the new columns then form the whole
            // column list in the given order.
            List<FieldSchema> oldColumn = partitionSd.getCols();
            partition.getSd().getCols().removeAll(oldColumn);
            for (ColumnMetadata x : columns) {
                partition.getSd().getCols().add(new FieldSchema(x.getName(), HiveType.toHiveType(typeTranslator, x.getType()).toString(), x.getComment()));
            }
            delegate.alterPartition(identity, databaseName, tableName, partition);
        }
        else {
            // The table branch checks that the table exists; its old columns are cleared the same
            // way and replaced by the given ones.
            Table table = delegate.getTable(identity, databaseName, tableName).orElseThrow(() -> new TableNotFoundException(new SchemaTableName(databaseName, tableName)));
            List<FieldSchema> oldColumn = table.getSd().getCols();
            table.getSd().getCols().removeAll(oldColumn);
            for (ColumnMetadata x : columns) {
                table.getSd().getCols().add(new FieldSchema(x.getName(), HiveType.toHiveType(typeTranslator, x.getType()).toString(), x.getComment()));
            }
            delegate.alterTable(identity, databaseName, tableName, table, isCascade);
        }
    }

    @Override
    public void truncate(String databaseName, String tableName, List<String> partitionNames)
    {
        delegate.truncate(databaseName, tableName, partitionNames);
    }

    @Override
    public void alterTableStorageProperties(String databaseName, String tableName, Map<String, Object> properties)
    {
        // The properties map is read by fixed keys: bucketed_by and sorted_by hold lists of column
        // names, and bucket_count holds a String.
        Optional<Table> source = delegate.getTable(databaseName, tableName);
        if (!source.isPresent()) {
            throw new TableNotFoundException(new SchemaTableName(databaseName, tableName));
        }
        Table table = source.get();

        List<String> bucketingCols = (List<String>) properties.get("bucketed_by");
        List<String> sortingCols = null;
        // sorted_by is optional. When it is absent, the existing sort columns of the table and of
        // every partition are left unchanged.
        if (properties.containsKey("sorted_by")) {
            sortingCols = (List<String>) properties.get("sorted_by");
        }
        // Runs before any write, so naming a partition key as a bucketing column leaves the table
        // and its partitions untouched.
        for (FieldSchema fieldSchema : table.getPartitionKeys()) {
            if (bucketingCols.contains(fieldSchema.getName())) {
                throw new PrestoException(NOT_SUPPORTED, "Bucketing columns can not be same as partition keys");
            }
        }
        List<Order> sort = null;
        if (sortingCols != null) {
            sort = new ArrayList<>();
            for (String col : sortingCols) {
                // Every sort column gets the same fixed order code 1.
                sort.add(new Order(col, 1));
            }
            table.getSd().setSortCols(sort);
        }
        // parseInt expects decimal text; for example "8" gives 8 buckets, and non-numeric text
        // throws NumberFormatException before any partition is altered.
        int bucketCount = Integer.parseInt((String) properties.get("bucket_count"));
        // A maximum of -1 asks the metastore for all partitions of the table without a limit.
        Optional<List<Partition>> partitionList = delegate.getPartitions(databaseName, tableName, (short) -1);
        if (partitionList.isPresent()) {
            List<Partition> partitions = partitionList.get();
            // Each partition gets the same bucket columns and bucket count and, when given, the
            // same sort columns as the table. All are sent in one alterPartitions call before the
            // table is written.
            for (Partition partition : partitions) {
                StorageDescriptor partitionSd = partition.getSd();
                partitionSd.setBucketCols(bucketingCols);
                if (sort != null) {
                    partitionSd.setSortCols(sort);
                }
                partitionSd.setNumBuckets(bucketCount);
                partition.setSd(partitionSd);
            }
            delegate.alterPartitions(databaseName, tableName, partitions);
        }
        // The table is written last, after its partitions; its sort columns were already set above
        // when sorted_by was present.
        table.getSd().setBucketCols(bucketingCols);
        table.getSd().setNumBuckets(bucketCount);
        delegate.alterTable(databaseName, tableName, table, true);
    }

    @Override
    public void setViewProperties(HiveIdentity identity, String databaseName, String viewName, Map<String, String> viewProperties)
    {
        // A missing name gives ViewNotFoundException; the object is not checked to be a view
        // before its parameters are merged, using the same overwrite rule as for database
        // properties.
        Table table = delegate.getTable(identity, databaseName, viewName).orElseThrow(() -> new ViewNotFoundException(new SchemaTableName(databaseName, viewName)));
        Map<String, String> parameters = table.getParameters();
        viewProperties.entrySet().stream().forEach(x -> {
            parameters.put(x.getKey(), x.getValue());
        });
        table.setParameters(parameters);
        delegate.alterTable(identity, databaseName, viewName, table);
    }

    @Override
    public void setPartitionLocation(HiveIdentity hiveIdentity, String databaseName, String tableName, String location, List<String> partitionValues)
    {
        Optional<Partition> partitionOptional = delegate.getPartition(
                hiveIdentity, databaseName, tableName, partitionValues);
        if (!partitionOptional.isPresent()) {
            throw new PartitionNotFoundException(new SchemaTableName(databaseName, tableName), partitionValues,
                    String.format("Specified partition not found in '%s'", tableName));
        }
        // Only the partition's metadata location changes; nothing in this method moves data files.
        Partition partition = partitionOptional.get();
        partition.getSd().setLocation(location);
        delegate.alterPartition(hiveIdentity, databaseName, tableName, partition);
    }

    @Override
    public void setTableLocation(HiveIdentity hiveIdentity, String databaseName, String tableName, String location)
    {
        Optional<Table> source = delegate.getTable(hiveIdentity, databaseName, tableName);
        Table table = source.get();
        // Only the table's own location is changed; partition locations are left as they are.
        table.getSd().setLocation(location);
        delegate.alterTable(hiveIdentity, databaseName, tableName, table, true);
    }

    /**
     * The following partition operations are forwarded to the delegate without extra checks.
     */
    @Override
    public void addPartitions(HiveIdentity hiveIdentity, String databaseName, String tableName, List<PartitionWithStatistics> partitions)
    {
        delegate.addPartitions(hiveIdentity, databaseName, tableName, partitions);
    }

    @Override
    public void dropPartition(HiveIdentity hiveIdentity, String databaseName, String tableName, List<String> parts, boolean deleteData)
    {
        delegate.dropPartition(hiveIdentity, databaseName, tableName, parts, deleteData);
    }

    @Override
    public void renamePartition(HiveIdentity hiveIdentity, String databaseName, String tableName, List<String> partitionValues, PartitionWithStatistics partition)
    {
        delegate.renamePartition(hiveIdentity, databaseName, tableName, partitionValues, partition);
    }

    @Override
    public void exchangePartitions(Map<String, String> partitionSpecs, String sourceDbName, String sourceTableName, String targetDbName, String targetTableName)
    {
        delegate.exchangePartitions(partitionSpecs, sourceDbName, sourceTableName, targetDbName, targetTableName);
    }

    @Override
    public void setProperties(String databaseName, String tableName, Map<String, String> properties)
    {
        Optional<Table> source = delegate.getTable(databaseName, tableName);
        if (!source.isPresent()) {
            throw new TableNotFoundException(new SchemaTableName(databaseName, tableName));
        }
        Table table = source.get();

        // Transactional tables are rejected before any parameter changes, using AcidUtils to read
        // the table's properties.
        boolean isTransactionalTable = AcidUtils.isTransactionalTable(table);
        if (isTransactionalTable) {
            throw new PrestoException(NOT_SUPPORTED, "Altering properties of a transactional table not supported");
        }
        Map<String, String> parameters = table.getParameters();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            String propertyName = entry.getKey();
            // Both branches leave the key mapped to the new value, the same result as a plain put;
            // other existing parameters are kept.
            if (parameters.containsKey(propertyName)) {
                parameters.replace(propertyName, entry.getValue());
            }
            else {
                parameters.put(propertyName, entry.getValue());
            }
        }
        table.setParameters(parameters);
        delegate.alterTable(databaseName, tableName, table);
    }

    @Override
    public void alterColumn(HiveIdentity hiveIdentity, String databaseName, String tableName, List<String> partitionValueList, String oldColumnName, String newColumnName, HiveType columnType, Optional<String> comment, boolean isFirst, Optional<String> afterColumn, boolean isCascade)
    {
        // The table is looked up without the caller's identity, while the partition lookup below
        // uses it.
        Optional<Table> source = delegate.getTable(databaseName, tableName);
        if (!source.isPresent()) {
            throw new TableNotFoundException(new SchemaTableName(databaseName, tableName));
        }

        int partitionsSize = partitionValueList.size();
        Table table = source.get();
        // Renaming or retyping a partition key is rejected only when no partition values are
        // given. With partition values, a partition key is absent from the partition's columns and
        // fails the COLUMN_NOT_FOUND check below instead. Moving a column after a partition key is
        // always rejected.
        for (FieldSchema fieldSchema : table.getPartitionKeys()) {
            String columnName = fieldSchema.getName();
            if (columnName.equals(oldColumnName) && partitionsSize == 0) {
                throw new PrestoException(NOT_SUPPORTED, "Altering partition columns is not supported");
            }
            if (afterColumn.isPresent() && columnName.equals(afterColumn.get())) {
                throw new PrestoException(NOT_SUPPORTED, String.format("'%s' is a partition column so '%s' column can not be moved after this partition column", afterColumn.get(), oldColumnName));
            }
        }

        StorageDescriptor storageDescriptor = table.getSd();
        // Built from the table's columns even when a partition is being changed. Collectors.toMap
        // throws IllegalStateException if two columns share a name.
        Map<String, String> columnNameVsType = storageDescriptor.getCols().stream()
                .collect(Collectors.toMap(FieldSchema::getName, FieldSchema::getType));
        // ORC is recognised only by this exact input format class name.
        boolean isORCTable = "org.apache.hadoop.hive.ql.io.orc.OrcInputFormat".equals(storageDescriptor.getInputFormat());
        // For ORC the new type must equal the table's current type string for the column, and no
        // move is allowed. For example a column typed "int" and a requested "bigint" is rejected.
        // A column not in the table gives null from the map, so the comparison fails and the
        // request is rejected too.
        if (isORCTable && (!(columnType.toString().equals(columnNameVsType.get(oldColumnName))) || isFirst || afterColumn.isPresent())) {
            throw new PrestoException(NOT_SUPPORTED, "Altering column datatype or moving column position is not supported for ORC table");
        }

        if (partitionsSize > 0) {
            Optional<Partition> partitionOptional = delegate.getPartition(
                    hiveIdentity, databaseName, tableName, partitionValueList);
            if (!partitionOptional.isPresent()) {
                throw new PartitionNotFoundException(new SchemaTableName(databaseName, tableName), partitionValueList,
                        String.format("Specified partition not found in '%s'", tableName));
            }
            Partition partition = partitionOptional.get();
            StorageDescriptor partitionSd = partition.getSd();
            // These checks are only made for the partition branch. The table branch checks only
            // afterColumn and relies on updateFieldSchemas, which leaves the columns unchanged when
            // oldColumnName is absent.
            List<String> colNamesList = partitionSd.getCols().stream().map(FieldSchema::getName).collect(Collectors.toList());
            if (!colNamesList.contains(oldColumnName)) {
                throw new PrestoException(COLUMN_NOT_FOUND, String.format("Column '%s' does not exist or its a partition column", oldColumnName));
            }

            // Keeping the same name is allowed, which lets a call change only the type or comment.
            if ((colNamesList.contains(newColumnName)) && !oldColumnName.equals(newColumnName)) {
                throw new PrestoException(COLUMN_ALREADY_EXISTS, String.format("Column '%s' already exists", newColumnName));
            }

            if (afterColumn.isPresent() && !colNamesList.contains(afterColumn.get())) {
                throw new PrestoException(COLUMN_NOT_FOUND, String.format("Column '%s' does not exist or its a partition column", afterColumn.get()));
            }

            updateFieldSchemas(oldColumnName, newColumnName, columnType, comment, isFirst, afterColumn, partitionSd);
            delegate.alterPartition(hiveIdentity, databaseName, tableName, partition);
        }
        else {
            if (afterColumn.isPresent() && !columnNameVsType.containsKey(afterColumn.get())) {
                throw new PrestoException(COLUMN_NOT_FOUND, String.format("Column '%s' does not exist or its a partition column", afterColumn.get()));
            }
            updateFieldSchemas(oldColumnName, newColumnName, columnType, comment, isFirst, afterColumn, storageDescriptor);
            // The caller's isCascade flag is passed on with the table change.
            delegate.alterTable(databaseName, tableName, table, isCascade);
        }
    }

    /**
     * Rebuilds the column list in one pass. The matching column is changed in place (name, type
     * and, if given, comment). When a move is asked for, it is held out and inserted afterwards at
     * position. Position is 0 for isFirst; for afterColumn it is the index just after that column
     * among the kept columns, so count counts only kept ones. Example: [a, b, c, d] moving a after
     * c: a is held out, c is seen when count is 2, giving [b, c, d], then inserting at 2 gives [b,
     * c, a, d]. When both isFirst and afterColumn are set, afterColumn overwrites position 0.
     */
    private void updateFieldSchemas(String oldColumnName, String newColumnName, HiveType columnType, Optional<String> comment, boolean isFirst, Optional<String> afterColumn, StorageDescriptor storageDescriptor)
    {
        FieldSchema modifiedFieldSchema = null;
        int position = -1;
        if (isFirst) {
            position = 0;
        }
        int count = 1;
        List<FieldSchema> fieldSchemaList = storageDescriptor.getCols();
        List<FieldSchema> newFieldSchemaList = new ArrayList<>(fieldSchemaList.size());
        for (FieldSchema fieldSchema : fieldSchemaList) {
            String fieldSchemaName = fieldSchema.getName();
            if (fieldSchemaName.equals(oldColumnName)) {
                fieldSchema.setName(newColumnName);
                // The stored type is the Hive type name of columnType, replacing the old type even
                // when it is unchanged.
                fieldSchema.setType(columnType.getHiveTypeName().toString());
                if (comment.isPresent()) {
                    fieldSchema.setComment(comment.get());
                }
                if (isFirst || afterColumn.isPresent()) {
                    modifiedFieldSchema = fieldSchema;
                    continue;
                }
            }
            if (afterColumn.isPresent() && fieldSchemaName.equals(afterColumn.get())) {
                position = count;
            }
            ++count;
            newFieldSchemaList.add(fieldSchema);
        }
        // If afterColumn names no column, position stays -1 and the moved column is dropped from
        // the list, so both callers first check that afterColumn names a column.
        if (position >= 0 && modifiedFieldSchema != null) {
            newFieldSchemaList.add(position, modifiedFieldSchema);
        }
        // The rebuilt list replaces the old one on the same storage descriptor, which the caller
        // then writes back.
        storageDescriptor.setCols(newFieldSchemaList);
    }

    @Override
    public void alterFileFormat(HiveIdentity identity, String databaseName, String tableName, List<String> partitionValueList, String fileFormat)
    {
        Optional<Table> source = delegate.getTable(databaseName, tableName);
        if (!source.isPresent()) {
            throw new TableNotFoundException(new SchemaTableName(databaseName, tableName));
        }
        Table table = source.get();
        // The format name is upper-cased and trimmed before checking, so " parquet " is read as
        // PARQUET. Only the six formats listed in expectedFileFormat pass.
        if (!expectedFileFormat(fileFormat.toUpperCase().trim())) {
            throw new PrestoException(NOT_SUPPORTED, "Unsupported file format: " + fileFormat.toUpperCase().trim());
        }
        HiveStorageFormat fileType;
        try {
            fileType = HiveStorageFormat.valueOf(fileFormat.toUpperCase().trim());
        }
        catch (IllegalArgumentException e) {
            throw new PrestoException(NOT_SUPPORTED, "Unrecognized file format: " + fileFormat.toUpperCase().trim());
        }

        // This check matches only the exact string "true" in the transactional parameter, and runs
        // before any partition lookup or write.
        if ("true".equals(table.getParameters().get("transactional"))) {
            throw new PrestoException(NOT_SUPPORTED, "Changing file format for transactional table is not supported");
        }

        // SerDe class and input and output formats all come from the chosen HiveStorageFormat, so
        // the three always change together.
        String serDe = fileType.getSerDe();
        String inputFormat = fileType.getInputFormat();
        String outputFormat = fileType.getOutputFormat();

        // With partition values only that partition's format changes; the table keeps its old
        // format.
        if (partitionValueList.size() > 0) {
            Optional<Partition> partitionOptional = delegate.getPartition(identity, databaseName, tableName, partitionValueList);
            if (!partitionOptional.isPresent()) {
                throw new PartitionNotFoundException(new SchemaTableName(databaseName, tableName), partitionValueList,
                        String.format("Specified partition not found in '%s'", tableName));
            }
            Partition partition = partitionOptional.get();
            StorageDescriptor partitionSd = partition.getSd();
            partitionSd.setInputFormat(inputFormat);
            partitionSd.setOutputFormat(outputFormat);
            partitionSd.getSerdeInfo().setSerializationLib(serDe);
            partition.setSd(partitionSd);
            delegate.alterPartition(identity, databaseName, tableName, partition);
        }
        else {
            // Without partition values only the table's descriptor changes; existing partitions
            // keep their own formats.
            StorageDescriptor sd = table.getSd();
            sd.getSerdeInfo().setSerializationLib(serDe);
            sd.setInputFormat(inputFormat);
            sd.setOutputFormat(outputFormat);
            table.setSd(sd);
            delegate.alterTable(databaseName, tableName, table);
        }
    }

    /**
     * Exact, case-sensitive match against six HiveStorageFormat constant names; the caller
     * upper-cases and trims first.
     */
    private boolean expectedFileFormat(String fileFormat)
    {
        return fileFormat.equals(HiveStorageFormat.ORC.name())
                || fileFormat.equals(HiveStorageFormat.TEXTFILE.name())
                || fileFormat.equals(HiveStorageFormat.SEQUENCEFILE.name())
                || fileFormat.equals(HiveStorageFormat.AVRO.name())
                || fileFormat.equals(HiveStorageFormat.PARQUET.name())
                || fileFormat.equals(HiveStorageFormat.RCFILE.name());
    }

    @Override
    public void alterPartition(HiveIdentity identity, String databaseName, String tableName, List<String> partitionValues, StorageFormat tableStorageFormat)
    {
        // Copies the input format, output format and SerDe of the given StorageFormat onto one
        // partition; the partition's columns, location and bucketing are kept.
        Optional<Partition> partitionOptional = delegate.getPartition(identity, databaseName, tableName, partitionValues);
        Partition partition = partitionOptional.get();
        StorageDescriptor partitionSd = partition.getSd();
        partitionSd.setInputFormat(tableStorageFormat.getInputFormat());
        partitionSd.setOutputFormat(tableStorageFormat.getOutputFormat());
        partitionSd.getSerdeInfo().setSerializationLib(tableStorageFormat.getSerDe());
        partition.setSd(partitionSd);

        delegate.alterPartition(identity, databaseName, tableName, partition);
    }

    @Override
    public ValidTxnList getValidTxnList()
    {
        // Forwarded to the delegate unchanged.
        return delegate.getValidTxnList();
    }
}
