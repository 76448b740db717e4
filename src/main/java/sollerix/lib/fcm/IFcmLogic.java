/*
 * Contract for handling one incoming push payload tagged with its vendor.
 */
package sollerix.lib.fcm;

public interface IFcmLogic
{
  void onMessage(String vendor, FcmData data);
}
