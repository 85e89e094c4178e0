package io.braberix.plugin.hive.security;

/**
 * The metadata side of the connector's access control (roles and grants kept in the metastore).
 */
public interface AccessControlMetadata
{
}
