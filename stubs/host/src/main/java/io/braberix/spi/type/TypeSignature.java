// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.type;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A type name with its parameters, such as varchar(10) or decimal(10,2).
 */
public final class TypeSignature
{
    private final String base;
    private final List<String> parameters;

    private TypeSignature(String base, List<String> parameters)
    {
        this.base = base;
        this.parameters = parameters;
    }

    public static TypeSignature parseTypeSignature(String signature)
    {
        String text = signature.trim().toLowerCase(Locale.ENGLISH);
        int open = text.indexOf('(');
        if (open < 0) {
            return new TypeSignature(text, List.of());
        }
        if (!text.endsWith(")")) {
            throw new IllegalArgumentException("Bad type signature: " + signature);
        }
        String[] parameters = text.substring(open + 1, text.length() - 1).split(",");
        return new TypeSignature(text.substring(0, open).trim(), Arrays.stream(parameters).map(String::trim).toList());
    }

    public String getBase()
    {
        return base;
    }

    public List<String> getParameters()
    {
        return parameters;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof TypeSignature && toString().equals(other.toString());
    }

    @Override
    public int hashCode()
    {
        return toString().hashCode();
    }

    @Override
    public String toString()
    {
        return parameters.isEmpty() ? base : base + "(" + String.join(",", parameters) + ")";
    }
}
