/*
 * Guice module that registers the file-based access control config and binds the connector access
 * control to one shared DenyFileBasedAccessControl, so every check is refused.
 */
package com.huawei.hetu.plugin.hive.security;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Scopes;

import io.airlift.configuration.ConfigBinder;
import io.braberix.plugin.base.security.FileBasedAccessControlConfig;
import io.braberix.spi.connector.ConnectorAccessControl;

public class DenyFileBasedAccessControlModule
        implements Module
{
    @Override
    public void configure(Binder binder)
    {
        ConfigBinder.configBinder(binder).bindConfig(FileBasedAccessControlConfig.class);
        binder.bind(ConnectorAccessControl.class).to(DenyFileBasedAccessControl.class).in(Scopes.SINGLETON);
    }
}
