// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.session;

/**
 * A session property of a catalog: its name and the value used when the session sets
 * none.
 */
public final class PropertyMetadata<T>
{
    private final String name;
    private final T defaultValue;

    public PropertyMetadata(String name, String description, Class<T> javaType, T defaultValue, boolean hidden)
    {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public static PropertyMetadata<Boolean> booleanProperty(String name, String description, Boolean defaultValue, boolean hidden)
    {
        return new PropertyMetadata<>(name, description, Boolean.class, defaultValue, hidden);
    }

    public static PropertyMetadata<Integer> integerProperty(String name, String description, Integer defaultValue, boolean hidden)
    {
        return new PropertyMetadata<>(name, description, Integer.class, defaultValue, hidden);
    }

    public static PropertyMetadata<String> stringProperty(String name, String description, String defaultValue, boolean hidden)
    {
        return new PropertyMetadata<>(name, description, String.class, defaultValue, hidden);
    }

    public String getName()
    {
        return name;
    }

    public T getDefaultValue()
    {
        return defaultValue;
    }
}
