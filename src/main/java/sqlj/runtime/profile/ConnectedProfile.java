package sqlj.runtime.profile;

/**
 * A profile of a ProfileGroup connected to one connection context.
 */
public class ConnectedProfile
{
}
