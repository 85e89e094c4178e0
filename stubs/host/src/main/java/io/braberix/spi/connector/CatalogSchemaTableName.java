// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.connector;

public final class CatalogSchemaTableName
{
    private final SchemaTableName schemaTableName;

    public CatalogSchemaTableName(String catalogName, SchemaTableName schemaTableName)
    {
        this.schemaTableName = schemaTableName;
    }

    public SchemaTableName getSchemaTableName()
    {
        return schemaTableName;
    }
}
