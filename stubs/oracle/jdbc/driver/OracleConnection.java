// Stand-in for the JDBC driver's class of this name, which can't be had here: only the members
// ConnectionContextImpl calls.
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection
{
  public int getStmtCacheSize ();

  public void setStmtCacheSize (int size) throws SQLException;
}
