// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.security;

import java.util.Map;

public interface GroupProviderFactory
{
    String getName();

    GroupProvider create(Map<String, String> config);
}
