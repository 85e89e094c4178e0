/*
 * Installs the no-op plug-in on a new QueryRunner, then creates catalog noop from its connector
 * factory with no properties.
 */
package io.braberix.plugin.noop;

import com.google.common.collect.ImmutableMap;

import io.braberix.testing.QueryRunner;

public final class NoOpQueryRunner
{
    private NoOpQueryRunner() {}

    /**
     * A runner with the no-op plug-in installed as catalog noop.
     */
    public static QueryRunner createQueryRunner()
            throws Exception
    {
        QueryRunner queryRunner = new QueryRunner();
        queryRunner.installPlugin(new NoOpPlugin());
        queryRunner.createCatalog("noop", "noop", ImmutableMap.of());
        return queryRunner;
    }
}
