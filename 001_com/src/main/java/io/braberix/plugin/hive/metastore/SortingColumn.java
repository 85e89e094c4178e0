/*
 * Pairs a column name with a flag that is true for ascending order, both fixed at construction and
 * read through getters.
 */
package io.braberix.plugin.hive.metastore;

public class SortingColumn
{
    private final String columnName;
    private final boolean ascending;

    public SortingColumn(String columnName, boolean ascending)
    {
        this.columnName = columnName;
        this.ascending = ascending;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public boolean isAscending()
    {
        return ascending;
    }
}
