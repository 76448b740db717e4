package sollerix.lib.userlocation;

import java.util.ArrayList;

/**
 * List of user locations.
 */
public class UserLocations extends ArrayList<UserLocation>
{
}
