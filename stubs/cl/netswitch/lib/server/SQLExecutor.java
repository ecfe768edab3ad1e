/*
 * Stand-in for the cl.netswitch.lib middleware, which no registry serves: only what imserver
 * calls (see README).
 */
package cl.netswitch.lib.server;

import java.sql.Connection;

/** Work done on a pooled JDBC connection, inside one transaction. */
public interface SQLExecutor<T> {
    T execute(Connection connection) throws Exception;
}
