/*
 * Kinds of ACID write: none, plain insert, or insert that replaces data.
 */
package io.braberix.plugin.hive;

public enum HiveACIDWriteType
{
    NONE,
    INSERT,
    INSERT_OVERWRITE,
}
