package io.braberix.plugin.aerospike.filter;

/**
 * Chooses the filter kind the server understands: filter expressions from server build 5.2 on,
 * predicate expressions before.
 */
public final class PolicyFilterFactory
{
    private PolicyFilterFactory() {}

    /**
     * The build is the server's answer to the info command "build", e.g. "5.2.0.4".
     */
    public static PolicyFilter create(String serverBuild)
    {
        String[] version = serverBuild.split("[.-]");
        int major = Integer.parseInt(version[0]);
        if (major > 5 || major == 5 && Integer.parseInt(version[1]) >= 2) {
            return new FilterExpBuilder();
        }
        return new PredExpBuilder();
    }
}
