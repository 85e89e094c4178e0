// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi;

public class PrestoException
        extends RuntimeException
{
    private final ErrorCodeSupplier errorCode;

    public PrestoException(ErrorCodeSupplier errorCode, String message)
    {
        this(errorCode, message, null);
    }

    public PrestoException(ErrorCodeSupplier errorCode, Throwable cause)
    {
        this(errorCode, cause == null ? null : cause.getMessage(), cause);
    }

    public PrestoException(ErrorCodeSupplier errorCode, String message, Throwable cause)
    {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ErrorCodeSupplier getErrorCode()
    {
        return errorCode;
    }
}
