/*
 * Holds one partition as an immutable value made through its Builder: setters record names,
 * values, columns and parameters, withStorage lets the caller fill a nested Storage.Builder in
 * place, and build() creates the Storage and the Partition together. The constructor copies the
 * lists and map, so the result does not change when the caller's collections do.
 */
package io.braberix.plugin.hive.metastore;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A partition as the connector sees it: its values, columns, storage and parameters.
 */
public class Partition
{
    private final String databaseName;
    private final String tableName;
    private final List<String> values;
    private final Storage storage;
    private final List<Column> columns;
    private final Map<String, String> parameters;

    private Partition(String databaseName, String tableName, List<String> values, Storage storage, List<Column> columns, Map<String, String> parameters)
    {
        this.databaseName = databaseName;
        this.tableName = tableName;
        // List.copyOf and Map.copyOf throw on null, so build() fails unless setValues and
        // setColumns were called, and a null element or entry also throws.
        this.values = List.copyOf(values);
        this.storage = storage;
        this.columns = List.copyOf(columns);
        this.parameters = Map.copyOf(parameters);
    }

    public String getDatabaseName()
    {
        return databaseName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public List<String> getValues()
    {
        return values;
    }

    public Storage getStorage()
    {
        return storage;
    }

    public List<Column> getColumns()
    {
        return columns;
    }

    public Map<String, String> getParameters()
    {
        return parameters;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        /**
         * One Storage.Builder lives as long as this builder, so several withStorage calls add to
         * the same settings and each build() takes a new snapshot of them.
         */
        private final Storage.Builder storageBuilder = Storage.builder();
        private String databaseName;
        private String tableName;
        private List<String> values;
        private List<Column> columns;
        /**
         * Defaults to an empty map, so parameters may be left unset.
         */
        private Map<String, String> parameters = Map.of();

        public Builder setDatabaseName(String databaseName)
        {
            this.databaseName = databaseName;
            return this;
        }

        public Builder setTableName(String tableName)
        {
            this.tableName = tableName;
            return this;
        }

        public Builder setValues(List<String> values)
        {
            this.values = values;
            return this;
        }

        public Builder setColumns(List<Column> columns)
        {
            this.columns = columns;
            return this;
        }

        public Builder setParameters(Map<String, String> parameters)
        {
            this.parameters = parameters;
            return this;
        }

        /**
         * The consumer runs at once on the shared storage builder, e.g. withStorage(s ->
         * s.setLocation(path)) sets only the location and keeps a format set earlier.
         */
        public Builder withStorage(Consumer<Storage.Builder> consumer)
        {
            consumer.accept(storageBuilder);
            return this;
        }

        public Partition build()
        {
            return new Partition(databaseName, tableName, values, storageBuilder.build(), columns, parameters);
        }
    }
}
