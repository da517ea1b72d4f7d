/*
 * Carries no state; a context only hands out instances of it.
 */
package sqlj.runtime;

public class ExecutionContext
{
  public ExecutionContext ()
  {
  }
}
