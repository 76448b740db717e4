/*
 * Callback with a single method that receives the Intent of a buy request.
 */
package sollerix.lib.appvariant;

import android.content.Intent;

public interface IBuyListener {
    void handleBuyRequest(Intent intent);
}
