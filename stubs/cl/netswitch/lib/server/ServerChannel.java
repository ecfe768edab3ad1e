/*
 * Stand-in for the cl.netswitch.lib middleware, which no registry serves: only what imserver
 * calls (see README).
 */
package cl.netswitch.lib.server;

import cl.netswitch.lib.layout.Layout;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/** Base of a server channel: settings, services, multicasts, JDBC pools, timer and log. */
public abstract class ServerChannel {
    private final Map<String, RequestListener> listeners = new HashMap<>();
    private Properties settings = new Properties();
    private Host host;
    private Timer timer;

    final void attach(Host host, Properties settings) {
        this.host = host;
        this.settings = settings;
    }

    final RequestListener getRequestListener(String serviceName) {
        return listeners.get(serviceName);
    }

    public String getProperty(String name, String defaultValue) {
        return settings.getProperty(name, defaultValue);
    }

    /** The version the build recorded in version.properties. */
    public String getVersion() {
        Properties version = new Properties();
        try (InputStream in = ServerChannel.class.getResourceAsStream("version.properties")) {
            version.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return version.getProperty("version");
    }

    public void addRequestListener(String serviceName, RequestListener listener) {
        listeners.put(serviceName, listener);
    }

    public void sendMulticast(String name, Serializable message) {
        host.print("multicast " + name, message);
    }

    /** Runs the executor on a connection of the pool (jdbc.POOL.url/user/password) and commits. */
    protected <T> T executeSQL(String poolName, SQLExecutor<T> executor) throws Exception {
        String prefix = "jdbc." + poolName + ".";
        try (Connection connection = DriverManager.getConnection(getProperty(prefix + "url", null),
                getProperty(prefix + "user", null), getProperty(prefix + "password", null))) {
            connection.setAutoCommit(false);
            try {
                T result = executor.execute(connection);
                connection.commit();
                return result;
            } catch (Exception e) {
                connection.rollback();
                throw e;
            }
        }
    }

    /** Calls handleTimer every intervalMs, never while the host handles a request. */
    public void startTimer(long intervalMs) {
        stopTimer();
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                host.timer();
            }
        }, intervalMs, intervalMs);
    }

    final void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    public void info(String format, Object... args) {
        log("INFO", null, format, args);
    }

    public void warning(String format, Object... args) {
        log("WARNING", null, format, args);
    }

    public void severe(String format, Object... args) {
        log("SEVERE", null, format, args);
    }

    public void severe(Throwable error, String format, Object... args) {
        log("SEVERE", error, format, args);
    }

    private void log(String level, Throwable error, String format, Object... args) {
        System.err.println(level + ": " + (args.length == 0 ? format : String.format(format, args)));
        if (error != null) {
            error.printStackTrace();
        }
    }

    protected abstract void handleInitialize() throws Exception;

    public abstract void handleTimer() throws Exception;

    public abstract void handleStop(String message) throws Exception;

    public abstract String getFullMcastName(String mcastName);

    public abstract Layout getLayout(String name) throws Exception;

    public abstract <T> T execute(SQLExecutor<T> execution) throws SQLException, Exception;
}
