package io.braberix.plugin.aerospike.session;

/**
 * The Aerospike user and password a query's session gives; a null user means the catalog's own.
 */
public record AuthDetails(String user, String password) {
}
