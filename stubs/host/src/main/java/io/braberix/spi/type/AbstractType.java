// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.type;

public abstract class AbstractType
        implements Type
{
    private final TypeSignature signature;

    protected AbstractType(String signature)
    {
        this.signature = TypeSignature.parseTypeSignature(signature);
    }

    @Override
    public TypeSignature getTypeSignature()
    {
        return signature;
    }

    @Override
    public boolean equals(Object other)
    {
        return other != null && other.getClass() == getClass() && signature.equals(((Type) other).getTypeSignature());
    }

    @Override
    public int hashCode()
    {
        return signature.hashCode();
    }

    @Override
    public String toString()
    {
        return getDisplayName();
    }
}
