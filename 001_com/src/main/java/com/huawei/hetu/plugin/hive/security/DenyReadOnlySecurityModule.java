/*
 * Guice module that binds the connector access control to one shared DenyReadOnlyAccessControl; it
 * registers no config.
 */
package com.huawei.hetu.plugin.hive.security;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Scopes;

import io.braberix.spi.connector.ConnectorAccessControl;

public class DenyReadOnlySecurityModule
        implements Module
{
    @Override
    public void configure(Binder binder)
    {
        binder.bind(ConnectorAccessControl.class).to(DenyReadOnlyAccessControl.class).in(Scopes.SINGLETON);
    }
}
