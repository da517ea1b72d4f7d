// Stand-in for the JDBC driver, which can't be had here. It accepts "jdbc:oracle:<rest>", opens
// "jdbc:<rest>" through DriverManager and hands that connection out as an OracleConnection that
// keeps its statement cache size. Only what DriverManager and ConnectionContextImpl call works.
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver
{
  private static final String PREFIX = "jdbc:oracle:";

  static {
    try { DriverManager.registerDriver (new OracleDriver()); }
    catch (SQLException e) { throw new ExceptionInInitializerError (e); }
  }

  public boolean acceptsURL (String url)
  { return url != null && url.startsWith (PREFIX); }

  public Connection connect (String url, Properties info) throws SQLException
  {
    if (!acceptsURL (url)) return null;
    // Opens the connection through whichever driver accepts jdbc:<rest>, unlike the real driver,
    // which connects to an Oracle server itself.
    Connection conn = DriverManager.getConnection ("jdbc:" + url.substring (PREFIX.length()), info);
    InvocationHandler h = new InvocationHandler()
    {
      private int m_stmtCacheSize = 0;

      public Object invoke (Object proxy, java.lang.reflect.Method m, Object[] args) throws Throwable
      {
        if (m.getName().equals ("getStmtCacheSize")) return m_stmtCacheSize;
        if (m.getName().equals ("setStmtCacheSize")) { m_stmtCacheSize = (Integer) args[0]; return null; }
        try { return m.invoke (conn, args); }
        catch (InvocationTargetException e) { throw e.getCause(); }
      }
    };
    return (Connection) Proxy.newProxyInstance (OracleConnection.class.getClassLoader(),
                                                new Class [] {OracleConnection.class}, h);
  }

  public DriverPropertyInfo[] getPropertyInfo (String url, Properties info)
  { return new DriverPropertyInfo [0]; }

  /**
   * Fixed at 0 in this stub, unlike the real driver, which reports its own version numbers.
   */
  public int getMajorVersion () { return 0; }

  public int getMinorVersion () { return 0; }

  public boolean jdbcCompliant () { return false; }

  public Logger getParentLogger () throws SQLFeatureNotSupportedException
  { throw new SQLFeatureNotSupportedException (); }
}
