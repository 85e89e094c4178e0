// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.connector;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Locale;
import java.util.Objects;

public final class SchemaTableName
{
    private final String schemaName;
    private final String tableName;

    @JsonCreator
    public SchemaTableName(@JsonProperty("schema") String schemaName, @JsonProperty("table") String tableName)
    {
        this.schemaName = schemaName.toLowerCase(Locale.ENGLISH);
        this.tableName = tableName.toLowerCase(Locale.ENGLISH);
    }

    @JsonProperty("schema")
    public String getSchemaName()
    {
        return schemaName;
    }

    @JsonProperty("table")
    public String getTableName()
    {
        return tableName;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof SchemaTableName
                && schemaName.equals(((SchemaTableName) other).schemaName)
                && tableName.equals(((SchemaTableName) other).tableName);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(schemaName, tableName);
    }

    @Override
    public String toString()
    {
        return schemaName + "." + tableName;
    }
}
