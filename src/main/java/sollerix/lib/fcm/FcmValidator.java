/*
 * Registers this device's push token with the account service. validate() checks the config and
 * fetches the Firebase token asynchronously. The completion callback calls validate(token), which
 * posts a JSON "addDevice" request. receiveMessage then handles the reply and records in
 * preferences that the token was validated.
 */
package sollerix.lib.fcm;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.authentication.AdAccount;
import sollerix.lib.db.lib.JsonWebObject;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.settings.Preferences;
import sollerix.lib.validation.DeviceIDFactory;

import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

public class FcmValidator
{
  private boolean isValid()
  {
    // Application unique ids above 1000 turn registration off before the fcmConnect flag is
    // consulted.
    if (Shared.getConfig().applicationUniqueId() > 1000)
      return false;

    return Shared.getConfig().fcmConnect();
  }

  private void getFcmToken()
  {
    FirebaseApp.initializeApp(AppBase.context());

    FirebaseMessaging.getInstance().getToken()
      .addOnCompleteListener(new OnCompleteListener<String>() {
        @Override
        public void onComplete(Task<String> task)
        {
          // A failed task or an empty token means no request is sent.
          if (task.isSuccessful())
          {
            String token = task.getResult();
            if (token == null || token.length() == 0)
              return;
            
            validate(token);
          }
        }
      });
  }
  
  public void validate()
  {
    if (!isValid())
      return;
    
    getFcmToken();
  }

  /**
   * Both branches end up fetching the token, because validate() repeats the isValid check and then
   * calls getFcmToken.
   */
  public void validate(boolean set)
  {
    if (!isValid())
      return;
    
    if (set)
      getFcmToken();
    else
      validate();
  }

  public void validate(String token)
  {
    // Only fcmConnect is checked here, not the unique-id limit, so callers that pass a token
    // directly skip that rule.
    if (!Shared.getConfig().fcmConnect())
      return;

    JsonWebObject json = getJson(token);
    if (json == null)
      return;
    
    WebClient client = new WebClient();
    client.setOnResponseListener(new WebClient.OnResponseListener() {
      @Override
      public void onResponse(WebResponse response) {
        FcmValidator.this.receiveMessage(response);
      }
    });
    client.post(Shared.getConfig().accountSettings().url(), json);
  }

  protected void receiveMessage(WebResponse response)
  {
    // Responses that are not OK return without touching preferences.
    if (response.getStatusCode() != WebResponse.StatusCodeType.OK)
      return;

    try
    {
      JSONObject object = new JSONObject(response.getResponseString());
      String error = object.getString("response");
      // Only an explicit "error" reply returns early; "ok", any other value, or a parse exception
      // all fall through and mark the token as validated.
      if (error.equals("ok"))
      {
      }
      else if (error.equals("error"))
      {
        error = object.getString("message");
        if (error.length() > 0)
          Log.e("SolleRix", error);
        return;
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    Preferences.setFirebaseValidatedToken(true);
  }

  protected JsonWebObject getJson(String token)
  {
    String vendor = Shared.getConfig().fcmAppId();
    if (vendor == null)
      return null;

    String mail = null;
    AdAccount account = AdAccount.current();
    // With no signed-in account the request uses "empty" as the mail, unless the config requires a
    // mail, in which case nothing is sent.
    if (account == null)
    {
      if (Shared.getConfig().fcmMailRequired())
        return null;
      mail = "empty";
    }
    else
      mail = account.getMail();
    
    JsonWebObject json = new JsonWebObject(mail, "addDevice");
    json.add("deviceId", DeviceIDFactory.getAndroidId());
    json.add("deviceName", Build.MANUFACTURER + " " + Build.MODEL);
    json.add("deviceVersion", Build.VERSION.RELEASE);
    json.add("deviceType", "Android");
    json.add("cloudMessagingID", token);
    json.add("receiveMessages", true);
    json.add("vendor", vendor);
    json.add("application", Shared.getConfig().applicationId());
    
    return json;
  }
}
