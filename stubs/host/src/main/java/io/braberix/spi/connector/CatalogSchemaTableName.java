// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.connector;

public final class CatalogSchemaTableName
{
    private final String catalogName;
    private final SchemaTableName schemaTableName;

    public CatalogSchemaTableName(String catalogName, SchemaTableName schemaTableName)
    {
        this.catalogName = catalogName;
        this.schemaTableName = schemaTableName;
    }

    public String getCatalogName()
    {
        return catalogName;
    }

    public SchemaTableName getSchemaTableName()
    {
        return schemaTableName;
    }
}
