// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi;

public enum StandardErrorCode
        implements ErrorCodeSupplier
{
    ALREADY_EXISTS,
    COLUMN_ALREADY_EXISTS,
    COLUMN_NOT_FOUND,
    GENERIC_USER_ERROR,
    INVALID_COLUMN_PROPERTY,
    INVALID_PRIVILEGE,
    INVALID_PROCEDURE_ARGUMENT,
    INVALID_SCHEMA_PROPERTY,
    INVALID_SESSION_PROPERTY,
    INVALID_TABLE_PROPERTY,
    NOT_FOUND,
    NOT_SUPPORTED,
    SCHEMA_NOT_FOUND,
}
