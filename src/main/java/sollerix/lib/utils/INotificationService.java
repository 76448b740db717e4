package sollerix.lib.utils;

/**
 * Implemented by services that post notifications on their own channel.
 */
public interface INotificationService {

    /** The notification channel id. */
    String getNotificationId();

    /** The notification channel name shown to the user. */
    String getNotificationName();
}
