package io.braberix.plugin.hive;

import io.braberix.spi.type.Type;

/**
 * Gives the Hive type name of an engine type.
 */
public interface TypeTranslator
{
    String translate(Type type);
}
