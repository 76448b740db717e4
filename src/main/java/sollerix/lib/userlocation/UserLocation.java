/*
 * Turns a push message into the data for a map marker. The sender is the key markers are matched
 * by. The title is the shown name, or the sender when there is no title. The message's point is
 * the position. All three are fixed when the object is built.
 */
package sollerix.lib.userlocation;

import sollerix.lib.fcm.FcmMessage;
import sollerix.lib.tracking.TrackPoint;

/**
 * The position another user shared through a push message, shown as a marker on the map.
 */
public class UserLocation
{
	/**
	 * Map symbol of a shared user position (assets/user/user_location.svg).
	 */
	private static final String IMAGE = "user/user_location";

	private final String mail;
	private final String fullName;
	private final TrackPoint location;

	/**
	 * The sender identifies the user, so markers are matched by it; the message title, when
	 * present, is the name shown.
	 */
	public UserLocation(FcmMessage message)
	{
		// A missing sender becomes an empty mail, so getMail never returns null; that same value
		// is the name used when the title is empty.
		mail = message.getFrom() == null ? "" : message.getFrom();
		String title = message.getTitle();
		fullName = (title == null || title.length() == 0) ? mail : title;
		location = message.getPoint();
	}

	public String getMail()
	{
		return mail;
	}

	public String getFullName()
	{
		return fullName;
	}

	public TrackPoint getLocation()
	{
		return location;
	}

	public String getImage()
	{
		return IMAGE;
	}
}
