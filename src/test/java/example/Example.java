/*
 * Shows a caller's lifecycle: a subclass opens a named H2 in-memory database with auto-commit on,
 * prints the URL, a connected profile and its type map, then closes the context.
 */
package example;

import java.sql.SQLException;
import java.util.Dictionary;

import sqlj.runtime.ref.ConnectionContextImpl;
import sqlj.runtime.ref.ProfileGroup;

// What a caller does: subclass the context, open it, use it, close it.
public class Example extends ConnectionContextImpl
{
  public Example (String url) throws SQLException
  { super(new ProfileGroup(), url, true); }

  public Dictionary getTypeMap ()
  { return loadTypeMap(Example.class, "typemap.properties"); }

  public static void main (String[] args) throws SQLException
  {
    Example ctx = new Example("jdbc:h2:mem:example");
    System.out.println("connection: " + ctx.getConnection().getMetaData().getURL());
    System.out.println("profile: " + ctx.getConnectedProfile("Example_SJProfile0"));
    System.out.println("type map: " + ctx.getTypeMap());
    ctx.close();
    // getConnection still answers after close(), and it returns the connection that close() also
    // closed.
    System.out.println("closed: " + ctx.isClosed() + ", connection closed: " + ctx.getConnection().isClosed());
  }
}
