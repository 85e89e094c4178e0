/*
 * Describes one metastore database: an optional location, the owner's name and principal type, an
 * optional comment and its parameters, all fixed at construction.
 */
package io.braberix.plugin.hive.metastore;

import java.util.Map;
import java.util.Optional;

import org.apache.hadoop.hive.metastore.api.PrincipalType;

public class Database
{
    private final Optional<String> location;
    private final String ownerName;
    private final PrincipalType ownerType;
    private final Optional<String> comment;
    private final Map<String, String> parameters;

    public Database(Optional<String> location, String ownerName, PrincipalType ownerType, Optional<String> comment, Map<String, String> parameters)
    {
        this.location = location;
        this.ownerName = ownerName;
        this.ownerType = ownerType;
        this.comment = comment;
        // Map.copyOf takes an unmodifiable snapshot, so later edits to the caller's map do not
        // show here and getParameters cannot be used to change it; a null key or value throws
        // NullPointerException.
        this.parameters = Map.copyOf(parameters);
    }

    public Optional<String> getLocation()
    {
        return location;
    }

    public String getOwnerName()
    {
        return ownerName;
    }

    public PrincipalType getOwnerType()
    {
        return ownerType;
    }

    public Optional<String> getComment()
    {
        return comment;
    }

    public Map<String, String> getParameters()
    {
        return parameters;
    }
}
