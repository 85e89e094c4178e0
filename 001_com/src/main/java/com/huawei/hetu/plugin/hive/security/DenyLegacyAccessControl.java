/*
 * Deny-all access control whose every refusal says that legacy mode needs ranger mode enabled.
 */
package com.huawei.hetu.plugin.hive.security;

public class DenyLegacyAccessControl
        implements DenyAllAccessControl
{
    private static final String EXTRA_INFO = "Legacy Mode is supported only when the ranger mode is enabled";

    @Override
    public String getDenyExtraInfo()
    {
        return EXTRA_INFO;
    }

    @Override
    public String getDenyHelpInfo()
    {
        return "";
    }
}
