/*
 * An immutable holder of three names, built only through create and read back unchanged through
 * the getters.
 */
package io.braberix.plugin.hive.metastore;

/**
 * The SerDe and the input and output format class names of a table or partition.
 */
public class StorageFormat
{
    private final String serDe;
    private final String inputFormat;
    private final String outputFormat;

    private StorageFormat(String serDe, String inputFormat, String outputFormat)
    {
        this.serDe = serDe;
        this.inputFormat = inputFormat;
        this.outputFormat = outputFormat;
    }

    /**
     * No argument is checked, so a null name is stored and its getter returns null. The
     * constructor is private, so every instance comes through here.
     */
    public static StorageFormat create(String serDe, String inputFormat, String outputFormat)
    {
        return new StorageFormat(serDe, inputFormat, outputFormat);
    }

    public String getSerDe()
    {
        return serDe;
    }

    public String getInputFormat()
    {
        return inputFormat;
    }

    public String getOutputFormat()
    {
        return outputFormat;
    }
}
