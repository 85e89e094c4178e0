/*
 * Declares two string session properties, user and password, both with a null default. It reads
 * them back by the same names into an AuthDetails for the connector.
 */
package io.braberix.plugin.aerospike.session;

import io.braberix.spi.connector.ConnectorSession;
import io.braberix.spi.session.PropertyMetadata;

import java.util.List;

import static io.braberix.spi.session.PropertyMetadata.stringProperty;

/**
 * Session properties of the catalog: the Aerospike credentials every put, scan and batch of the
 * session runs with.
 */
public final class AerospikeSessionProperties {
    private static final String USER = "user";
    private static final String PASSWORD = "password";

    private AerospikeSessionProperties() {}

    public static List<PropertyMetadata<?>> getSessionProperties() {
        return List.of(
                stringProperty(USER, "Aerospike user for this session, instead of the catalog's", null, false),
                stringProperty(PASSWORD, "Password of the session's Aerospike user", null, true));
    }

    public static AuthDetails getAuthDetails(ConnectorSession session) {
        // An unset property gives null here, so a session that sets neither yields an AuthDetails
        // with both fields null.
        return new AuthDetails(session.getProperty(USER, String.class), session.getProperty(PASSWORD, String.class));
    }
}
