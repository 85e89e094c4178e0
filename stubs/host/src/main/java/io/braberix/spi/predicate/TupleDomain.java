// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.predicate;

import java.util.Map;
import java.util.Optional;

/**
 * A conjunction of column domains. Empty domains mean no row can match; an empty map means every
 * row can.
 */
public final class TupleDomain<T>
{
    private final Optional<Map<T, Domain>> domains;

    private TupleDomain(Optional<Map<T, Domain>> domains)
    {
        this.domains = domains;
    }

    public static <T> TupleDomain<T> withColumnDomains(Map<T, Domain> domains)
    {
        return new TupleDomain<>(Optional.of(Map.copyOf(domains)));
    }

    public static <T> TupleDomain<T> all()
    {
        return new TupleDomain<>(Optional.of(Map.of()));
    }

    public Optional<Map<T, Domain>> getDomains()
    {
        return domains;
    }

    public TupleDomain<T> simplify()
    {
        return this;
    }
}
