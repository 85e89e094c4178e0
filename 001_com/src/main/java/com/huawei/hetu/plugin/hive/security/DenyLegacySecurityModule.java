/*
 * Guice module that registers the legacy security config and binds the connector access control to
 * one shared DenyLegacyAccessControl, so every check is refused.
 */
package com.huawei.hetu.plugin.hive.security;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Scopes;

import io.airlift.configuration.ConfigBinder;
import io.braberix.plugin.hive.security.LegacySecurityConfig;
import io.braberix.spi.connector.ConnectorAccessControl;

public class DenyLegacySecurityModule
        implements Module
{
    @Override
    public void configure(Binder binder)
    {
        ConfigBinder.configBinder(binder).bindConfig(LegacySecurityConfig.class);
        binder.bind(ConnectorAccessControl.class).to(DenyLegacyAccessControl.class).in(Scopes.SINGLETON);
    }
}
