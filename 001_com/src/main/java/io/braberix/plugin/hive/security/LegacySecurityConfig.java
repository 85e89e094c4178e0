package io.braberix.plugin.hive.security;

import io.airlift.configuration.Config;

/**
 * Configuration of the legacy access-control mode: which table changes it lets through.
 */
public class LegacySecurityConfig
{
    private boolean allowDropTable;

    public boolean getAllowDropTable()
    {
        return allowDropTable;
    }

    @Config("hive.allow-drop-table")
    public LegacySecurityConfig setAllowDropTable(boolean allowDropTable)
    {
        this.allowDropTable = allowDropTable;
        return this;
    }
}
