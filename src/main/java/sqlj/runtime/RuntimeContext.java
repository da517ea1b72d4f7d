/*
 * Keeps one runtime object, made when the class initializes, whose job here is to build Loaders
 * over a class's loader.
 */
package sqlj.runtime;

import sqlj.runtime.profile.Loader;

public class RuntimeContext
{
  private static RuntimeContext m_runtime = new RuntimeContext();

  public static RuntimeContext getRuntime ()
  { return m_runtime; }

  /**
   * A loader through the class loader of targetClass, or the system class loader where the class
   * has none.
   */
  public Loader getLoaderForClass (Class targetClass)
  {
    // Classes from the bootstrap loader report null here, hence the fallback to the system loader.
    ClassLoader cl = targetClass.getClassLoader();
    return new Loader ((cl != null) ? cl : ClassLoader.getSystemClassLoader());
  }
}
