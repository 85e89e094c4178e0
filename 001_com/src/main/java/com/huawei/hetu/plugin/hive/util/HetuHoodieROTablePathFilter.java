/*
 * Runs the Hudi read-optimized path filter as the query's user: each path check goes through the
 * HDFS environment's doAs with the user from the HDFS context.
 */
package com.huawei.hetu.plugin.hive.util;

import io.braberix.plugin.hive.HdfsEnvironment;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hudi.hadoop.HoodieROTablePathFilter;

public class HetuHoodieROTablePathFilter
        extends HoodieROTablePathFilter
{
    protected final HdfsEnvironment hdfsEnvironment;
    protected final HdfsEnvironment.HdfsContext hdfsContext;

    public HetuHoodieROTablePathFilter(Configuration conf, HdfsEnvironment hdfsEnvironment, HdfsEnvironment.HdfsContext context)
    {
        super(conf);
        this.hdfsEnvironment = hdfsEnvironment;
        this.hdfsContext = context;
    }

    @Override
    public boolean accept(Path path)
    {
        // Only the identity changes; the parent's accept still decides which paths pass.
        return hdfsEnvironment.doAs(hdfsContext.getIdentity().getUser(), () -> super.accept(path));
    }
}
