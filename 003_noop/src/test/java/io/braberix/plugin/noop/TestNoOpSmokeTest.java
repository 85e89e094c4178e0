/*
 * Runs SQL through the runner built by NoOpQueryRunner and checks that the noop catalog lists only
 * information_schema.
 */
package io.braberix.plugin.noop;

import io.braberix.testing.AbstractTestQueryFramework;
import io.braberix.testing.QueryRunner;

import org.testng.annotations.Test;

public class TestNoOpSmokeTest
        extends AbstractTestQueryFramework
{
    @Override
    protected QueryRunner createQueryRunner()
            throws Exception
    {
        return NoOpQueryRunner.createQueryRunner();
    }

    @Test
    public void testShowSchemas()
    {
        // The second argument is a query that gives the expected rows.
        assertQuery("SHOW SCHEMAS FROM noop", "SELECT 'information_schema'");
        // A count of zero means the connector exposes no tables outside information_schema.
        assertQuery("SELECT count(*) FROM noop.information_schema.tables WHERE table_schema != 'information_schema'", "SELECT 0");
    }
}
