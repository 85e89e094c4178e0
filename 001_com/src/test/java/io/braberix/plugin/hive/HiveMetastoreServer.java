/*
 * Starts a Hive metastore inside this JVM, serving Thrift on a local port and backed by an
 * embedded Derby database and a warehouse folder under a new temporary directory. sharedPort picks
 * a free port once and starts the server there, so later callers in the same JVM reuse it. start
 * configures the store, creates the transaction tables, launches the server on a daemon thread and
 * returns only once the port accepts connections. main runs one on a given port, 9083 by default,
 * and blocks forever.
 */
package io.braberix.plugin.hive;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.hive.metastore.HiveMetaStore;
import org.apache.hadoop.hive.metastore.RuntimeStatsCleanerTask;
import org.apache.hadoop.hive.metastore.conf.MetastoreConf;
import org.apache.hadoop.hive.metastore.conf.MetastoreConf.ConfVars;
import org.apache.hadoop.hive.metastore.events.EventCleanerTask;
import org.apache.hadoop.hive.metastore.security.HadoopThriftAuthBridge;
import org.apache.hadoop.hive.metastore.txn.TxnDbUtil;

/**
 * A real Hive metastore on localhost, on Derby in a temporary folder. Run alone it serves until
 * stopped; the tests of one JVM share one.
 */
public final class HiveMetastoreServer
{
    /**
     * Zero until the first sharedPort call sets it; read and written only under the class lock
     * that sharedPort holds.
     */
    private static int sharedPort;

    public static synchronized int sharedPort()
            throws Exception
    {
        if (sharedPort == 0) {
            // Binding port 0 lets the operating system pick a free port, which is recorded before
            // the socket is released for the metastore to bind.
            try (ServerSocket socket = new ServerSocket(0)) {
                sharedPort = socket.getLocalPort();
            }
            start(sharedPort);
        }
        return sharedPort;
    }

    public static void start(int port)
            throws Exception
    {
        Path folder = Files.createTempDirectory("hive-metastore");
        // Derby writes its log into the temporary folder rather than the working directory.
        System.setProperty("derby.stream.error.file", folder.resolve("derby.log").toString());
        Configuration conf = MetastoreConf.newMetastoreConf();
        MetastoreConf.setVar(conf, ConfVars.CONNECTION_DRIVER, "org.apache.derby.jdbc.EmbeddedDriver");
        MetastoreConf.setVar(conf, ConfVars.CONNECT_URL_KEY, "jdbc:derby:;databaseName=" + folder.resolve("metastore_db") + ";create=true");
        // Schema tables are created on first use and the schema version check is off, so an empty
        // Derby database can serve at once.
        MetastoreConf.setBoolVar(conf, ConfVars.AUTO_CREATE_ALL, true);
        MetastoreConf.setBoolVar(conf, ConfVars.SCHEMA_VERIFICATION, false);
        MetastoreConf.setVar(conf, ConfVars.WAREHOUSE, folder.resolve("warehouse").toUri().toString());
        // The default names a task class that the jars do not hold, and the server would stop.
        MetastoreConf.setVar(conf, ConfVars.TASK_THREADS_ALWAYS, EventCleanerTask.class.getName() + "," + RuntimeStatsCleanerTask.class.getName());
        conf.set("fs.file.impl", LocalFileSystem.class.getName());
        // Creates the transaction tables up front, which the open, commit and write-id calls
        // depend on.
        TxnDbUtil.prepDb(conf);
        Thread server = new Thread(() -> {
            try {
                HiveMetaStore.startMetaStore(port, HadoopThriftAuthBridge.getBridge(), conf);
            }
            catch (Throwable e) {
                // The failure is only printed; the wait loop below sees the dead thread and
                // throws.
                e.printStackTrace();
            }
        }, "hive-metastore");
        // As a daemon, the server thread does not keep the JVM alive once the tests end.
        server.setDaemon(true);
        server.start();
        // Polls every 100 ms until a connection succeeds; if the server thread has died instead,
        // it throws rather than wait forever.
        while (true) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            }
            catch (IOException e) {
                if (!server.isAlive()) {
                    throw new IllegalStateException("Hive metastore did not start", e);
                }
                Thread.sleep(100);
            }
        }
    }

    public static void main(String[] args)
            throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9083;
        start(port);
        System.out.println("Hive metastore listening on thrift://localhost:" + port);
        // Joining the current thread never returns, so the process stays up until it is killed.
        Thread.currentThread().join();
    }
}
