// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.security;

import java.util.Set;

public interface GroupProvider
{
    Set<String> getGroups(String user);
}
