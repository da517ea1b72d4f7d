/*
 * Gives each connection context its own ConnectedGroup, which caches one ConnectedProfile per key
 * until it is closed.
 */
package sqlj.runtime.ref;

import java.util.Hashtable;

import sqlj.runtime.ConnectionContext;
import sqlj.runtime.profile.ConnectedProfile;

public class ProfileGroup
{
  /**
   * Connects the group to one context; the returned group holds that context's profiles.
   */
  public ConnectedGroup addConnection (ConnectionContext ctx)
  {
    // Every call gives a fresh, empty group, so profiles are never shared between calls.
    return new ConnectedGroup();
  }

  public static class ConnectedGroup
  {
    private Hashtable m_profiles = new Hashtable();

    // Made on the first request for a key, the same object after
    public ConnectedProfile getProfile (Object key)
    {
      // Hashtable throws NullPointerException for a null key.
      ConnectedProfile p = (ConnectedProfile) m_profiles.get(key);
      if (p == null)
      {
        p = new ConnectedProfile();
        m_profiles.put(key, p);
      }
      return p;
    }

    public void close ()
    {
      // After this, getProfile makes a new profile for a key instead of returning the old one.
      m_profiles.clear();
    }
  }
}
