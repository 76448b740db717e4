/*
 * Turns incoming push payloads into notifications the user can see. onMessage drops payloads whose
 * vendor differs from the configured application id. It then wraps the data in an FcmMessage and
 * acts on its type: plain messages are stored and shown, links open a viewer, and locations go to
 * the map. Each show path first lets an already open screen take the message. Otherwise it builds
 * a PendingIntent and passes it through the showNotification overloads, which all end in one
 * builder call.
 */
package sollerix.lib.fcm;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityMessage;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.NotificationManager;
import sollerix.lib.utils.ResourceImage;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class FcmLogic implements IFcmLogic
{
  /**
   * Used for every string lookup and every PendingIntent in all notification paths.
   */
  protected Context context;

  public FcmLogic(Context context)
  {
    this.context = context;
  }

  @Override
  public void onMessage(String vendor, FcmData data)
  {
    if (!vendor.equals(Shared.getConfig().applicationId()))
      return;

    FcmMessage message = new FcmMessage(data);
    // Construction already maps an unknown type id to Message, and a Location without coordinates
    // to None, so None here means there is nothing to show.
    if (message.getType() == FcmMessage.MessageTypeEnum.None)
      return;

    if (message.getType() == FcmMessage.MessageTypeEnum.Message)
    {
      // The message is saved before it is displayed, so it is stored even when an open message
      // screen takes it and no notification is posted.
      message.save();
      showMessage(message);
    }

    // A Message type matches none of these branches, so nothing more runs after the block above.
    if (message.getType() == FcmMessage.MessageTypeEnum.Link)
      showLink(message);
    else if (message.getType() == FcmMessage.MessageTypeEnum.Validation)
    {
      if (message.getValidationType() == FcmMessage.ValidationTypeEnum.Account)
        validateAccount(message);
      else if (message.getValidationType() == FcmMessage.ValidationTypeEnum.Location)
        validateLocation(message);
    }
    else if (message.getType() == FcmMessage.MessageTypeEnum.Location)
      showLocation(message);
  }

  private void showMessage(FcmMessage message)
  {
    // When refresh returns true, the message went to a screen already on display and no
    // notification is posted.
    if (ActivityMessage.refresh(message))
      return;

    String title = message.getTitle();
    // A null or empty title falls back to the generic new-message string.
    if (title == null || title.length() == 0)
      title = context.getString(R.string.msg_new_message);

    showNotification(getNotificationMessageForm(message), title);
  }

  private PendingIntent getNotificationMessageForm(FcmMessage message)
  {
    Intent intent = Shared.createTopIntent(context, ActivityMessage.class);
    // The whole message travels as a Parcelable extra, so the receiving screen rebuilds it through
    // FcmMessage's parcel code.
    intent.putExtra("args_object", message);
    return PendingIntent.getActivity(context, 0, intent, NotificationManager.getIntentFlags());
  }

  private void showLink(FcmMessage message)
  {
    String title = message.getTitle();
    if (title == null || title.length() == 0)
      title = context.getString(R.string.msg_new_message);

    showNotification(getNotificationLink(message), title);
  }

  private PendingIntent getNotificationLink(FcmMessage message)
  {
    String url = message.getMessage();
    if (!url.startsWith("http://") && !url.startsWith("https://"))
      url = "http://" + url;
    
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    return PendingIntent.getActivity(context, 0, intent, NotificationManager.getIntentFlags());
  }

  private void showLocation(FcmMessage message)
  {
    // Construction already turned Location messages without coordinates into None, so this is a
    // second guard on the same rule.
    if (!message.getPoint().hasCoordinates())
      return;

    if (ActivityMap.refreshUserLocation(message))
      return;

    // The single-string overload uses the app name as the title, and the text names the sender.
    showNotification(getNotificationLocationForm(message),
                     context.getString(R.string.msg_user_location, message.getFrom()));
  }

  private PendingIntent getNotificationLocationForm(FcmMessage message)
  {
    Intent intent = Shared.createMapIntent(context);
    intent.putExtra("USER_LOCATION", message);
    return PendingIntent.getActivity(context, 0, intent, NotificationManager.getIntentFlags());
  }

  /**
   * The int overloads take string resource ids, and the overloads without a title use the app name
   * as the title.
   */
  private void showNotification(PendingIntent pendingIntent, int text)
  {
    showNotification(pendingIntent, context.getString(R.string.app_name), context.getString(text));
  }

  private void showNotification(PendingIntent pendingIntent, String text)
  {
    showNotification(pendingIntent, context.getString(R.string.app_name), text);
  }

  private void showNotification(PendingIntent pendingIntent, int title, int text)
  {
    showNotification(pendingIntent, context.getString(title), context.getString(text));
  }

  private void showNotification(PendingIntent pendingIntent, int title, String text)
  {
    showNotification(pendingIntent, context.getString(title), text);
  }

  private void showNotification(PendingIntent pendingIntent, String title, String text)
  {
    // BigTextStyle lets long text expand, auto-cancel removes the notification when it is tapped,
    // and the timestamp is the current time.
    Notification.Builder builder =
      NotificationManager.createBuilder(context)
                         .setLargeIcon(ResourceImage.getBitmap(context))
                         .setSmallIcon(R.drawable.ic_notification)
                         .setContentTitle(title)
                         .setContentText(text)
                         .setStyle(new Notification.BigTextStyle().bigText(text))
                         .setContentIntent(pendingIntent)
                         .setAutoCancel(true)
                         .setWhen(new DateTime().getTime());

    // The id is fixed for the application (unique id times 1000, so 7 gives 7000), so each new
    // notification replaces the previous one instead of stacking.
    NotificationManager.notify(context, Shared.getConfig().applicationUniqueId() * 1000, builder);
  }

  private void validateAccount(FcmMessage message)
  {
  }

  private void validateLocation(FcmMessage message)
  {
  }
}
