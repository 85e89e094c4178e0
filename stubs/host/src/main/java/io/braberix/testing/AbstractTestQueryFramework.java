// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.testing;

import com.google.common.collect.HashMultiset;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;

import static org.testng.Assert.assertEquals;

/**
 * Creates the query runner before the tests of a class and closes it after them.
 */
public abstract class AbstractTestQueryFramework
{
    private QueryRunner queryRunner;

    protected abstract QueryRunner createQueryRunner()
            throws Exception;

    @BeforeClass
    public void init()
            throws Exception
    {
        queryRunner = createQueryRunner();
    }

    @AfterClass(alwaysRun = true)
    public void close()
    {
        if (queryRunner != null) {
            queryRunner.close();
            queryRunner = null;
        }
    }

    /**
     * Runs both statements and checks that they give the same rows, in any order.
     */
    protected void assertQuery(String actual, String expected)
    {
        assertEquals(HashMultiset.create(queryRunner.execute(actual)), HashMultiset.create(queryRunner.execute(expected)), actual);
    }
}
