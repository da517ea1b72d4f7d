/*
 * Wraps a JDBC Connection as a SQLJ connection context, taking it directly, from DriverManager,
 * from another context, or from a JNDI DataSource reached by reflection. When the connection is an
 * OracleConnection, construction raises the driver's statement cache size to a static default
 * through methods the static initializer finds by reflection. Profiles attach lazily: the first
 * getConnectedProfile call registers this context with its ProfileGroup, and close later closes
 * that connected group. Static helpers load properties files relative to a class's package and
 * build type maps from resource bundles or such files.
 */
package sqlj.runtime.ref;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import oracle.jdbc.driver.OracleConnection;

import sqlj.runtime.ConnectionContext;
import sqlj.runtime.ExecutionContext;
import sqlj.runtime.RuntimeContext;
import sqlj.runtime.error.RuntimeRefErrors;
import sqlj.runtime.profile.ConnectedProfile;
import sqlj.runtime.profile.Loader;

public abstract class ConnectionContextImpl implements ConnectionContext
{
  /**
   * Non-null once construction finishes, because a null connection is reported through
   * RuntimeRefErrors.
   */
  private Connection m_conn;
  private boolean m_isClosed = false;
  /**
   * Stays null until the first getConnectedProfile call; close only closes profiles when it is
   * set.
   */
  private ProfileGroup.ConnectedGroup m_connProfiles;
  /**
   * Cleared once the connection is registered, so after the first getConnectedProfile call only
   * m_connProfiles is set.
   */
  private ProfileGroup m_profileGroup;
  private ExecutionContext m_execCtx;
  
  /**
   * Null when the wrapped connection is not an OracleConnection, and getOracleConnection then
   * throws.
   */
  private OracleConnection m_oconn;
  /**
   * Both stay null if the reflective lookup in the static block fails.
   */
  private static Method m_GetStmtCacheSize, m_SetStmtCacheSize;
  private static int m_cache_size;

  public int getStmtCacheSize ()
  {
    try
    {
      // Any failure becomes an IllegalArgumentException, including a null method or a null m_oconn
      // for a non-Oracle connection.
      return ((Integer) m_GetStmtCacheSize.invoke(m_oconn, new Object [0])).intValue();
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException (m_oconn + ".getStmtCacheSize(): " + e.toString());
    }
  }

  public void setStmtCacheSize (int sz) throws SQLException
  {
    // The current size is read first and the setter is called only when it differs, so a failed
    // read stops the set.
    if (getStmtCacheSize() != sz)
    {
      try
      {
        m_SetStmtCacheSize.invoke(m_oconn, new Object [] {new Integer (sz)});
      }
      catch (Exception e)
      {
        throw new IllegalArgumentException (m_oconn+".setStmtCacheSize("+sz+"): " + e.toString());
      }
    }
  }

  public static int getDefaultStmtCacheSize ()
  { return m_cache_size; }

  /**
   * Only contexts constructed afterwards use the new value; existing connections keep their cache
   * size.
   */
  public static void setDefaultStmtCacheSize (int sz)
  { m_cache_size = sz; }

  // Look up the statement cache methods reflectively; they stay null if unavailable
  static {
    try
    {
      m_GetStmtCacheSize = 
        OracleConnection.class.getMethod("getStmtCacheSize", new Class [0]);
      m_SetStmtCacheSize =
        OracleConnection.class.getMethod("setStmtCacheSize", new Class [] {int.class});
    }
    catch (Exception e) { /* no-op */ }
    // Assigned outside the try, so the default is 5 even when the reflective lookup fails.
    m_cache_size = 5;
  }

  // Constructors
  
  protected ConnectionContextImpl (
    ProfileGroup profileGroup,
    Connection conn) throws SQLException  
  {
    m_execCtx = new ExecutionContext();
    
       m_conn = conn ;
    // The execution context is already created, so it exists even when this check reports an
    // error.
    if (null == m_conn)
      RuntimeRefErrors.raise_NULL_CONNECTION();
    m_connProfiles = null;

    m_profileGroup = profileGroup;
    if (m_conn instanceof OracleConnection)
    {
      m_oconn = (OracleConnection) m_conn;
      if (m_GetStmtCacheSize != null)
      try
      {
        // The cache is only raised, never lowered. With a driver size of 10 and a default of 5,
        // the early return keeps 10; with a driver size of 0, the setter sets 5.
        if (
          ((Integer) m_GetStmtCacheSize.invoke(m_oconn, new Object [0])).intValue()
  	  >= m_cache_size) 
          return;
        // Any failure here, including a missing setter, is ignored and the driver keeps its own
        // size.
        m_SetStmtCacheSize.invoke(m_oconn, new Object [] {new Integer(m_cache_size)});
      }
      catch (Exception e) { /* no-op */ }
    }
  }
  
  public OracleConnection getOracleConnection ()
  {
    if (m_oconn == null)
      throw new IllegalArgumentException
        ("SQLJ programs translated with the option -codegen=oracle must be run under Oracle JDBC 9.0.0 or higher.  If the Oracle JDBC driver is wrapped, then the wrapper must implement all of the oracle.jdbc.OracleXxxx interfaces. Alternatively, you can translate SQLJ programs either with -codegen=iso or with -codegen=jdbc.");
    return m_oconn;
  }

  
  private ConnectionContextImpl(ProfileGroup profileGroup,
                                Connection conn,
                                boolean autoCommit)
    throws SQLException
  {
    // initAutoCommit is called inside the this(...) argument so autocommit is set before the main
    // constructor runs.
    this(profileGroup, initAutoCommit (conn, autoCommit));
  }
  
  /**
   * On failure the connection is closed so it is not left open, and the original SQLException is
   * rethrown.
   */
  private static Connection initAutoCommit (Connection conn, boolean autoCommit) throws SQLException {
    
    try {
      conn.setAutoCommit(autoCommit);
      return conn;
    }
    catch (SQLException e) {
      try {
        // A failure from close is chained onto the original exception, and any other Throwable
        // from isClosed or close is swallowed.
        try {if (!conn.isClosed()) conn.close();}
        catch (SQLException e1) {e.setNextException(e1);}
      }
      catch (Throwable e1) {}
      throw e;
    }
  }
  
  protected ConnectionContextImpl(ProfileGroup profileGroup,
                                  String url,
                                  String user,
                                  String password,
                                  boolean autoCommit)
    throws SQLException
  {
    this (profileGroup, DriverManager.getConnection(url, user, password), autoCommit);
  }
  
  
  protected ConnectionContextImpl(ProfileGroup profileGroup,
				  String url,
				  Properties info,
                                  boolean autoCommit)
    throws SQLException
  {
    this(profileGroup, DriverManager.getConnection(url, info), autoCommit);
  }


  protected ConnectionContextImpl(ProfileGroup profileGroup,
                                  String url,
                                  boolean autoCommit)
    throws SQLException
  {
    this(profileGroup, DriverManager.getConnection(url), autoCommit);
  }
 
  
  protected ConnectionContextImpl(ProfileGroup profileGroup,
                                  ConnectionContext other)
    throws SQLException
  {
    // Shares the other context's connection, so a close(true) on either context closes it for
    // both; a null other ends in the null-connection error.
    this(profileGroup, (null == other) ? null : other.getConnection());
  }

  
  protected ConnectionContextImpl(ProfileGroup profileGroup, String dataSourceName)
    throws SQLException
  {
    this(profileGroup, getDataSourceConnection(dataSourceName, null, null));
  }
  
  
  protected ConnectionContextImpl(ProfileGroup profileGroup,
				  String dataSourceName,
				  String user,
				  String passwd)
    throws SQLException
  {
    this(profileGroup, getDataSourceConnection(dataSourceName, user, passwd));
  }
  
  
  /**
   * Uses reflection only, so the class needs no compile-time reference to javax.naming or
   * javax.sql.
   */
  private static Connection getDataSourceConnection(String dataSourceName,
						     String user,
						     String passwd)
    throws SQLException
  {
    Class ContextClass, DataSourceClass;
    Object ctx, ds;
    try 
    {
      ContextClass = Class.forName ("javax.naming.Context");
      DataSourceClass = Class.forName("javax.sql.DataSource");
      // InitialContext is built with no arguments, so the JNDI environment comes from the
      // runtime's default configuration.
      ctx = (Class.forName ("javax.naming.InitialContext")).newInstance();
      ds = (ContextClass.getMethod
        ("lookup", new Class [] {String.class}))
        .invoke(ctx, new Object [] {dataSourceName});
      // A null user selects the no-argument getConnection; otherwise user and passwd are passed as
      // given, even if passwd is null.
      if (user == null)
	return ((Connection) (DataSourceClass.getMethod("getConnection", new Class [0]))
		.invoke(ds, null));
      else
	return ((Connection) (DataSourceClass.getMethod("getConnection",
						     new Class [] {String.class, String.class}))
		.invoke(ds, new Object [] {user, passwd}));
    }
    catch (Exception e) 
    {
      // An InvocationTargetException is unwrapped so the message shows the exception thrown inside
      // lookup or getConnection.
      RuntimeRefErrors.raise_NULL_DATASOURCE(dataSourceName,
        (e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e).toString());
    }
    // Reached only if the error call returns without throwing.
    return null;
  }


  public abstract java.util.Dictionary getTypeMap () throws SQLException ;

  // Methods from ConnectionContext

  public ConnectedProfile getConnectedProfile(Object key) throws SQLException
  {
    // 'Activate' the Profiles
    if (null == m_connProfiles)
    {
      // Registration happens once; nulling the group makes later calls reuse the connected group.
      m_connProfiles = m_profileGroup.addConnection(this);
      m_profileGroup = null;
    }
    return m_connProfiles.getProfile(key);
  }

  public void close() throws SQLException
  {
    close(true);
  }

  public boolean isClosed() {
    return m_isClosed;
  }

  /**
   * Gets the underlying Connection as an instance of java.sql.Connection
   */
  public Connection getConnection()
  {
    return m_conn;
  }
  
  public void close(boolean closeConn) throws SQLException
  {
    // Set first, so isClosed reports true even if closing profiles or the connection throws.
    m_isClosed = true;
    if (!m_conn.isClosed())
    {
      try
      {
        if (null != m_connProfiles) m_connProfiles.close();
      }
      finally
      {
        // In finally, so the connection is still closed when closing the profiles throws.
        if (closeConn) m_conn.close();
      }
    }
    else
    {
      // With the connection already closed, profiles are still closed; closeConn true then reports
      // a closed-connection error, while false returns quietly. A second close() takes this
      // branch.
      if (null != m_connProfiles) m_connProfiles.close();
      if (closeConn) RuntimeRefErrors.raise_CLOSED_CONNECTION();
    }
  }

  public ExecutionContext getExecutionContext()
  {
    return m_execCtx;
  }
  
  //
  // loading of properties and type maps
  //

  public static Properties loadProps (Class targetClass, String name)
  {
    if (name == null) return null;
    Properties props = new Properties ();
    Loader l = RuntimeContext.getRuntime().getLoaderForClass(targetClass);
    InputStream is = null;
    // A leading slash makes the name absolute. Otherwise it is resolved against the package of the
    // class, with arrays unwrapped to their element type: for com.x.Foo and "a.properties" the
    // resource is "com/x/a.properties". A class in the default package leaves the name unchanged.
    if (name.startsWith ("/")) name = name.substring(1);
    else
    {
      Class c = targetClass;
      while (c.isArray()) c = c.getComponentType();
      String cName = c.getName();
      int i = cName.lastIndexOf('.');
      if (i != -1) name = cName.substring(0, i+1).replace('.','/') + name;
    }
    is = l.getResourceAsStream(name);
    // A missing resource or a read error both yield null, which callers treat as not found.
    if (is == null) return null;
    try {props.load (is); is.close();}
    catch (IOException e) {return null;}
    return props;
  }
  
  public static Hashtable loadTypeMap (Class targetClass, String defClass)
  { 
    Hashtable jtm = new Hashtable();
    ResourceBundle res;
    Properties props;
    Loader l = RuntimeContext.getRuntime().getLoaderForClass(targetClass);
    // defClass is a whitespace-separated list of names; each is tried as a ResourceBundle first,
    // then as a properties file via loadProps.
    StringTokenizer tok = new StringTokenizer (defClass);
    
    while (tok.hasMoreElements())
    {
      String name = tok.nextToken().trim();
      res = null; props = null;
      try {res = ResourceBundle.getBundle (name);}
      catch (MissingResourceException e)
      { 
        props = loadProps (targetClass, name);
        if (props == null)
        {
          // If the error call throws, the throwable is wrapped in ExceptionInInitializerError;
          // null is returned only if it returns normally.
          try {RuntimeRefErrors.raise_INVALID_TYPEMAP (name); return null;}
          catch (Throwable t) {throw new ExceptionInInitializerError (t);}
        }
      }
      
      Enumeration keys;
      if (res == null) keys = props.propertyNames();
      else keys = res.getKeys();
      
      while (keys.hasMoreElements())
      {
        Object key;
        String attr = (String)(keys.nextElement());
        Object value;
        if (res == null)
        value = props.getProperty (attr);
        else 
        {
          // A bundle value that is not a String fails the cast and is reported as an invalid type
          // map.
          try {value = (String) res.getObject (attr);}
          catch (Exception e)
          {try {RuntimeRefErrors.raise_INVALID_TYPEMAP (name, e.toString()); return null;}
           catch (Throwable t) {throw new ExceptionInInitializerError (t);}}
        }
        
        // For "class.com.x.Addr=STRUCT SCOTT.ADDR" the class com.x.Addr is loaded, and
        // substring(6) plus trim turns the value into "SCOTT.ADDR". The entry then maps the SQL
        // name to the Class.
        if (attr.startsWith ("class."))
        {
          String className = attr.substring(6);
          try {key = l.loadClass (className);}
          catch (Exception e)
          {try {RuntimeRefErrors.raise_INVALID_TYPEMAP (name, e.toString()); return null;}
           catch (Throwable t) {throw new ExceptionInInitializerError (t);}}
          
          // The offsets 6, 8 and 11 are the lengths of STRUCT, DISTINCT and JAVA_OBJECT; any other
          // first token leaves the value whole.
          String typeName = (new StringTokenizer ((String)value)).nextToken();
          if (typeName.equalsIgnoreCase("STRUCT"))
            value = ((String)value).substring(6).trim();
          else if (typeName.equalsIgnoreCase("DISTINCT"))
            value = ((String)value).substring(8).trim();
          else if (typeName.equalsIgnoreCase("JAVA_OBJECT"))
            value = ((String)value).substring(11).trim();

          // A SQL name that appears again, in this or a later bundle, replaces the earlier class.
          jtm.put(value,key);
        }
        else
        {
          // Any other key "Cls.field=v" goes into a nested table keyed by the text before the
          // first dot, so "Foo.bar=baz" gives jtm["Foo"]["bar"] = "baz". A key
          // with no dot makes the type map invalid.
          int i = attr.indexOf (".");
          if (i < 0)
          {try {RuntimeRefErrors.raise_INVALID_TYPEMAP (name, attr); return null;}
           catch (Throwable t) {throw new ExceptionInInitializerError (t);}}
          String className = attr.substring(0, i);
          String fieldName = attr.substring(i+1);

          // The nested table is created on the first field seen for a class name and shared by
          // later fields.
          Hashtable mapping = (Hashtable)jtm.get(className);
          if (mapping == null)
          {
            mapping = new Hashtable();
            jtm.put(className,mapping);
          }
          mapping.put (fieldName,value);
        }
      } // while
    } // while
    // Entries from every listed name are merged into one table, with later names overriding
    // earlier ones.
    return jtm;
  }
}
