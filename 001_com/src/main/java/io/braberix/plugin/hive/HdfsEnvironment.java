/*
 * Hands out Hadoop file systems resolved against one shared Configuration and runs actions as a
 * named remote user through Hadoop's UserGroupInformation. doAs adapts GenericExceptionAction to
 * PrivilegedExceptionAction and unwraps exceptions, so callers see the action's own checked
 * exception type. HdfsContext carries the session identity and table name of a file-system
 * request.
 */
package io.braberix.plugin.hive;

import io.braberix.spi.connector.ConnectorSession;
import io.braberix.spi.security.ConnectorIdentity;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.PrivilegedExceptionAction;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * Hands out the Hadoop file systems of the connector's configuration and runs actions as a given
 * user.
 */
public class HdfsEnvironment
{
    /**
     * Every file system is looked up against this configuration, so its settings, such as
     * fs.file.impl, apply to all paths.
     */
    private final Configuration configuration;

    @Inject
    public HdfsEnvironment(Configuration configuration)
    {
        this.configuration = configuration;
    }

    public FileSystem getFileSystem(HdfsContext context, Path path)
            throws IOException
    {
        // The path's scheme and the configuration choose the file system.
        return path.getFileSystem(configuration);
    }

    @SuppressWarnings("unchecked")
    public <R, E extends Exception> R doAs(String user, GenericExceptionAction<R, E> action)
            throws E
    {
        try {
            // createRemoteUser makes an identity that holds only the user name, and doAs runs the
            // action under it.
            return UserGroupInformation.createRemoteUser(user).doAs((PrivilegedExceptionAction<R>) action::run);
        }
        catch (UndeclaredThrowableException e) {
            // A checked exception from the action can arrive wrapped in
            // UndeclaredThrowableException, so its cause is rethrown through an unchecked cast to
            // E.
            throw (E) e.getCause();
        }
        catch (Exception e) {
            // Other exceptions, such as an IOException or InterruptedException rethrown by doAs,
            // pass through the same unchecked cast.
            throw (E) e;
        }
    }

    public interface GenericExceptionAction<R, E extends Exception>
    {
        R run()
                throws E;
    }

    public static class HdfsContext
    {
        private final ConnectorIdentity identity;
        private final Optional<String> tableName;

        public HdfsContext(ConnectorSession session, String schemaName, String tableName)
        {
            this.identity = session.getIdentity();
            // Optional.of throws NullPointerException for a null table name, so a context always
            // holds a name.
            this.tableName = Optional.of(tableName);
        }

        public ConnectorIdentity getIdentity()
        {
            return identity;
        }

        public Optional<String> getTableName()
        {
            return tableName;
        }
    }
}
