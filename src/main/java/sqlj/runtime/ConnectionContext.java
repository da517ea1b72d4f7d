/*
 * Declares what a connection context offers: profiles connected to it by key, the JDBC connection
 * and execution context behind it, and closing with or without that connection.
 */
package sqlj.runtime;

import java.sql.Connection;
import java.sql.SQLException;

import sqlj.runtime.profile.ConnectedProfile;

public interface ConnectionContext
{
  public ConnectedProfile getConnectedProfile(Object key) throws SQLException;

  public void close() throws SQLException;

  public boolean isClosed();

  /**
   * Gets the underlying Connection as an instance of java.sql.Connection
   */
  public Connection getConnection();

  public void close(boolean closeConn) throws SQLException;

  public ExecutionContext getExecutionContext();
}
