/*
 * Describes one column of a table or partition: its name, its Hive type and an optional comment,
 * all set once in the constructor and returned unchanged by the getters.
 */
package io.braberix.plugin.hive.metastore;

import io.braberix.plugin.hive.HiveType;

import java.util.Optional;

public class Column
{
    private final String name;
    private final HiveType type;
    private final Optional<String> comment;

    public Column(String name, HiveType type, Optional<String> comment)
    {
        this.name = name;
        this.type = type;
        this.comment = comment;
    }

    public String getName()
    {
        return name;
    }

    public HiveType getType()
    {
        return type;
    }

    public Optional<String> getComment()
    {
        return comment;
    }
}
