/*
 * Turns each runtime failure into an SQLException with a fixed message; none of these methods
 * returns normally, so callers place them where processing must stop.
 */
package sqlj.runtime.error;

import java.sql.SQLException;

public class RuntimeRefErrors
{
  public static void raise_NULL_CONNECTION () throws SQLException
  { throw new SQLException ("found null connection context"); }

  public static void raise_CLOSED_CONNECTION () throws SQLException
  { throw new SQLException ("connection is already closed"); }

  /**
   * name and cause go into the text as given, so a null one shows as the word null.
   */
  public static void raise_NULL_DATASOURCE (String name, String cause) throws SQLException
  { throw new SQLException ("cannot get a connection from data source " + name + ": " + cause); }

  public static void raise_INVALID_TYPEMAP (String name) throws SQLException
  { throw new SQLException ("type map " + name + " not found"); }

  public static void raise_INVALID_TYPEMAP (String name, String cause) throws SQLException
  { throw new SQLException ("invalid type map " + name + ": " + cause); }
}
