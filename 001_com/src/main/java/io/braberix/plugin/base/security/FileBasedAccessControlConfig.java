package io.braberix.plugin.base.security;

import io.airlift.configuration.Config;

/**
 * Configuration of file-based access control: the file that holds the access rules.
 */
public class FileBasedAccessControlConfig
{
    private String configFile;

    public String getConfigFile()
    {
        return configFile;
    }

    @Config("security.config-file")
    public FileBasedAccessControlConfig setConfigFile(String configFile)
    {
        this.configFile = configFile;
        return this;
    }
}
