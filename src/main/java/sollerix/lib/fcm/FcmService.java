/*
 * Entry point for push traffic. It drops data messages that lack a vendor, prepares the app state,
 * and hands the rest to the message logic. Refreshed registration tokens are passed on for
 * validation.
 */
package sollerix.lib.fcm;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.utils.INotificationService;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the push messages and hands them to FcmLogic with the vendor id they were sent for;
 * their notifications go to the messages channel.
 */
public class FcmService extends FirebaseMessagingService implements INotificationService
{
  @Override
  public void onMessageReceived(RemoteMessage message)
  {
    String vendor = message.getData().get("vendor");
    // A message without a vendor entry is dropped before any initialisation runs.
    if (vendor == null)
      return;

    // A push may start the process without any screen: the messages database is opened here.
    AppBase.instance().init();
    new FcmLogic(this).onMessage(vendor, new FcmData(message.getData()));
  }

  @Override
  public void onNewToken(String token)
  {
    // Every new token is checked at once. Nothing here stores the token.
    new FcmValidator().validate(token);
  }

  @Override
  public String getNotificationId()
  {
    // A constant channel id. The name below comes from resources, so it follows the device
    // language.
    return "service_messages";
  }

  @Override
  public String getNotificationName()
  {
    return getString(R.string.msg_new_message);
  }
}
