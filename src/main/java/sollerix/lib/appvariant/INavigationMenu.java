/*
 * Contract for a navigation menu that can be refreshed and can check a purchase response Intent,
 * and that reports closing, item clicks and chosen adventure tags to a registered listener.
 */
package sollerix.lib.appvariant;

import android.content.Intent;

public interface INavigationMenu {

    void refresh();

    void setNavigationMenuEventsListener(NavigationMenuEventsListener listener);

    String validatePurchase(Intent response, boolean initialize);


    interface NavigationMenuEventsListener {
        void onCloseMenu();

        void onMenuClicked(int id, String activityClass);

        void onAdventureTags(AdventureTags adventures);
    }
}
