/*
 * Wraps one class loader and passes class and resource lookups to it unchanged.
 */
package sqlj.runtime.profile;

import java.io.InputStream;

public class Loader
{
  private ClassLoader m_loader;

  /**
   * A null loader makes every later call throw NullPointerException.
   */
  public Loader (ClassLoader loader)
  { m_loader = loader; }

  public Class loadClass (String className) throws ClassNotFoundException
  { return m_loader.loadClass (className); }

  public InputStream getResourceAsStream (String name)
  { return m_loader.getResourceAsStream (name); }
}
