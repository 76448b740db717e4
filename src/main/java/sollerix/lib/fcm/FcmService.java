package sollerix.lib.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the push messages and hands them to FcmLogic with the vendor id they were sent for.
 */
public class FcmService extends FirebaseMessagingService
{
  @Override
  public void onMessageReceived(RemoteMessage message)
  {
    String vendor = message.getData().get("vendor");
    if (vendor == null)
      return;

    new FcmLogic(this).onMessage(vendor, new FcmData(message.getData()));
  }

  @Override
  public void onNewToken(String token)
  {
    new FcmValidator().validate(token);
  }
}
