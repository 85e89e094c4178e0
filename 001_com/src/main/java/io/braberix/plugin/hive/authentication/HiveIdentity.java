package io.braberix.plugin.hive.authentication;

import io.braberix.spi.connector.ConnectorSession;

import java.util.Optional;

/**
 * The user on whose behalf a metastore call is made.
 */
public final class HiveIdentity
{
    private final Optional<String> username;

    public HiveIdentity(ConnectorSession session)
    {
        this.username = Optional.ofNullable(session.getUser());
    }

    public Optional<String> getUsername()
    {
        return username;
    }
}
