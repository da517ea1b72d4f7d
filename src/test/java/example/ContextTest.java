/*
 * Tests a JDBC connection context through Ctx, built the way a caller's would be. The tests cover
 * opening from a connection, another context, a URL or a JNDI name, profiles cached per key,
 * closing with or without the connection, loading type-map resources, and the statement cache of
 * Oracle connections. H2 in-memory databases take the server's place. The jdbc:oracle: URLs reach
 * H2 through the OracleDriver loaded below.
 */
package example;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.jdbc.driver.OracleConnection;
import org.h2.jdbcx.JdbcDataSource;

import org.junit.jupiter.api.Test;

import sqlj.runtime.ConnectionContext;
import sqlj.runtime.ref.ConnectionContextImpl;
import sqlj.runtime.ref.ProfileGroup;

class ContextTest
{
  // A caller's context, as generated code writes one
  static class Ctx extends ConnectionContextImpl
  {
    /**
     * Every constructor passes a new ProfileGroup, so two Ctx objects never share connected
     * profiles.
     */
    Ctx (Connection conn) throws SQLException { super(new ProfileGroup(), conn); }
    Ctx (ConnectionContext other) throws SQLException { super(new ProfileGroup(), other); }
    Ctx (String url, boolean autoCommit) throws SQLException { super(new ProfileGroup(), url, autoCommit); }
    Ctx (String url, String user, String pw, boolean ac) throws SQLException
    { super(new ProfileGroup(), url, user, pw, ac); }
    Ctx (String url, Properties info, boolean ac) throws SQLException { super(new ProfileGroup(), url, info, ac); }
    Ctx (String dataSourceName) throws SQLException { super(new ProfileGroup(), dataSourceName); }
    Ctx (String dataSourceName, String user, String pw) throws SQLException
    { super(new ProfileGroup(), dataSourceName, user, pw); }
    public Dictionary getTypeMap () { return null; }
  }

  /**
   * The driver turns this into jdbc:h2:mem:, a private H2 database returned as an
   * OracleConnection; appending a name, as in jdbc:oracle:h2:mem:ora, opens that named database.
   */
  static final String ORA = "jdbc:oracle:h2:mem:";

  static {
    // A caller loads the driver by name
    try { Class.forName("oracle.jdbc.driver.OracleDriver"); }
    catch (ClassNotFoundException e) { throw new ExceptionInInitializerError(e); }
  }

  static Connection h2 () throws SQLException
  { return DriverManager.getConnection("jdbc:h2:mem:"); }

  @Test
  void opensOnConnectionOrOtherContext () throws SQLException
  {
    Connection conn = h2();
    Ctx ctx = new Ctx(conn);
    assertSame(conn, new Ctx(ctx).getConnection());
    // The expected text is part of the message raise_NULL_CONNECTION throws.
    assertTrue(assertThrows(SQLException.class, () -> new Ctx((Connection) null))
               .getMessage().contains("null connection"));
    assertThrows(SQLException.class, () -> new Ctx((ConnectionContext) null));
    ctx.close();
  }

  @Test
  void opensFromUrlWithAutoCommit () throws SQLException
  {
    Properties info = new Properties();
    info.setProperty("user", "sa");
    Ctx[] ctxs = {new Ctx("jdbc:h2:mem:", false), new Ctx("jdbc:h2:mem:", "sa", "", true),
                  new Ctx("jdbc:h2:mem:", info, false)};
    // H2 connections start in auto-commit mode, so the two false cases show that the flag was
    // applied.
    assertFalse(ctxs[0].getConnection().getAutoCommit());
    assertTrue(ctxs[1].getConnection().getAutoCommit());
    assertFalse(ctxs[2].getConnection().getAutoCommit());
    for (Ctx c : ctxs) c.close();
  }

  @Test
  void connectedProfilePerKeyAndContext () throws SQLException
  {
    Ctx a = new Ctx(h2()), b = new Ctx(h2());
    // Within one context a key's profile is cached; another key or another context gives a
    // different object.
    assertSame(a.getConnectedProfile("k"), a.getConnectedProfile("k"));
    assertNotSame(a.getConnectedProfile("k"), a.getConnectedProfile("j"));
    assertNotSame(a.getConnectedProfile("k"), b.getConnectedProfile("k"));
    a.close(); b.close();
  }

  @Test
  void closeWithAndWithoutConnection () throws SQLException
  {
    Ctx ctx = new Ctx(h2());
    Object p = ctx.getConnectedProfile("k");
    assertFalse(ctx.isClosed());
    // close(false) marks the context closed and leaves the connection open; a later close() still
    // closes the connection, and only the second close() throws.
    ctx.close(false);
    assertTrue(ctx.isClosed());
    assertFalse(ctx.getConnection().isClosed());
    // The profile cache is expected to be emptied by close(false).
    assertNotSame(p, ctx.getConnectedProfile("k"));
    ctx.close();
    assertTrue(ctx.getConnection().isClosed());
    ctx.close(false);
    assertTrue(assertThrows(SQLException.class, ctx::close).getMessage().contains("closed"));
  }

  @Test
  void connectionAndExecutionContext () throws SQLException
  {
    Connection conn = h2();
    Ctx a = new Ctx(conn), b = new Ctx(a);
    assertSame(conn, a.getConnection());
    assertNotNull(a.getExecutionContext());
    assertSame(a.getExecutionContext(), a.getExecutionContext());
    // A derived context gets its own execution context even though it shares the connection.
    assertNotSame(a.getExecutionContext(), b.getExecutionContext());
    a.close();
  }

  @Test
  void loadsProps ()
  {
    // Names resolve as with Class.getResourceAsStream: relative to the class's package unless they
    // start with a slash, and the slash form works from an array class too; a missing resource or
    // a null name gives null, not an exception.
    assertEquals("STREET", ConnectionContextImpl.loadProps(Ctx.class, "typemap.properties")
                 .getProperty("Address.street"));
    assertEquals("CITY", ConnectionContextImpl.loadProps(Ctx[].class, "/TypeMapBundle.properties")
                 .getProperty("Address.city"));
    assertNull(ConnectionContextImpl.loadProps(Ctx.class, "TypeMapBundle.properties"));
    assertNull(ConnectionContextImpl.loadProps(Ctx.class, null));
  }

  @Test
  void loadsTypeMap ()
  {
    // The second argument lists resources separated by spaces, here TypeMapBundle with no suffix.
    // SQL names map to Class objects, and the Address.street and Address.city entries come back
    // grouped under Address.
    Hashtable m = ConnectionContextImpl.loadTypeMap(Ctx.class, "typemap.properties TypeMapBundle");
    assertEquals(String.class, m.get("SCOTT.ADDRESS"));
    assertEquals(Integer.class, m.get("SCOTT.ID"));
    assertEquals(java.util.Date.class, m.get("SCOTT.WHEN"));
    assertEquals(Long.class, m.get("SCOTT.NUM"));
    assertEquals("STREET", ((Hashtable) m.get("Address")).get("street"));
    assertEquals("CITY", ((Hashtable) m.get("Address")).get("city"));
    for (String bad : new String[] {"missing.properties", "/badclass.properties", "/nodot.properties"})
    {
      // Each faulty resource is expected to surface as an ExceptionInInitializerError caused by an
      // SQLException.
      ExceptionInInitializerError e = assertThrows(ExceptionInInitializerError.class,
        () -> ConnectionContextImpl.loadTypeMap(Ctx.class, bad));
      assertTrue(e.getCause() instanceof SQLException);
    }
  }

  @Test
  void newContextRaisesStmtCacheToDefault () throws SQLException
  {
    // The driver's connections start with a cache size of 0 and a new context raises it to 5; a
    // connection already set to 9 keeps 9, so the default works as a minimum.
    Ctx ctx = new Ctx(ORA, true);
    assertEquals(5, ctx.getStmtCacheSize());
    OracleConnection big = (OracleConnection) DriverManager.getConnection(ORA);
    big.setStmtCacheSize(9);
    assertEquals(9, new Ctx(big).getStmtCacheSize());
    ctx.close(); big.close();
  }

  @Test
  void stmtCacheSizeAndDefault () throws SQLException
  {
    Ctx before = new Ctx(ORA, true);
    before.setStmtCacheSize(3);
    assertEquals(3, before.getStmtCacheSize());
    // The default is static and shared, so finally puts back the 5 that other tests expect; before
    // was made earlier and keeps its 3.
    ConnectionContextImpl.setDefaultStmtCacheSize(7);
    try
    {
      assertEquals(7, ConnectionContextImpl.getDefaultStmtCacheSize());
      assertEquals(7, new Ctx(ORA, true).getStmtCacheSize());
      assertEquals(3, before.getStmtCacheSize());
    }
    finally { ConnectionContextImpl.setDefaultStmtCacheSize(5); }
    before.close();
  }

  @Test
  void oracleConnectionOrIllegalArgument () throws SQLException
  {
    Ctx ctx = new Ctx(ORA + "ora", true);
    assertSame(ctx.getConnection(), ctx.getOracleConnection());
    ctx.getConnection().createStatement().execute("create table t (x int); insert into t values (42)");
    // A named H2 database lives only while a connection to it is open, so this check must run
    // before ctx.close().
    try (Connection plain = DriverManager.getConnection("jdbc:h2:mem:ora"))
    {
      var rs = plain.createStatement().executeQuery("select x from t");
      assertTrue(rs.next());
      assertEquals(42, rs.getInt(1));
    }
    ctx.close();
    assertTrue(ctx.getConnection().isClosed());
    Ctx h2 = new Ctx(h2());
    // With a plain H2 connection, both Oracle-only calls throw IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, h2::getOracleConnection);
    assertThrows(IllegalArgumentException.class, h2::getStmtCacheSize);
    h2.close();
  }

  static String user (Ctx ctx) throws SQLException
  {
    var rs = ctx.getConnection().createStatement().executeQuery("select current_user");
    rs.next();
    return rs.getString(1);
  }

  @Test
  void opensFromDataSourceName () throws SQLException, NamingException
  {
    // Bound as an application server's configuration would
    JdbcDataSource ds = new JdbcDataSource();
    ds.setURL("jdbc:h2:mem:");
    ds.setUser("app");
    new InitialContext().rebind("jdbc/app", ds);
    Ctx a = new Ctx("jdbc/app"), b = new Ctx("jdbc/app", "jim", "pw");
    // H2 reports user names in upper case; the three-argument form overrides the data source's
    // user.
    assertEquals("APP", user(a));
    assertEquals("JIM", user(b));
    a.close(); b.close();
    String msg = assertThrows(SQLException.class, () -> new Ctx("jdbc/none")).getMessage();
    // The message is expected to name the lookup and the naming exception's class, as
    // raise_NULL_DATASOURCE's format would give.
    assertTrue(msg.contains("jdbc/none") && msg.contains("NameNotFoundException"), msg);
  }
}
