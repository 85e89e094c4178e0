package io.braberix.plugin.hive.metastore;

import io.braberix.spi.connector.SchemaTableName;

import java.util.Optional;

/**
 * What a page sink needs of the metastore: the table it writes to, as it was when the write began.
 */
public class PageSinkMetadata
{
    private final SchemaTableName schemaTableName;
    private final Optional<Table> table;

    public PageSinkMetadata(SchemaTableName schemaTableName, Optional<Table> table)
    {
        this.schemaTableName = schemaTableName;
        this.table = table;
    }
}
