/*
 * Listens for connectivity broadcasts and, when Wi-Fi is connected, starts a background sync
 * through SyncIntentService; any exception thrown while checking is reported to Crashlytics
 * instead of escaping the receiver.
 */
package bz.kakaduapps.recipesmanager.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import bz.kakaduapps.recipesmanager.core.server.SyncIntentService;

import com.crashlytics.android.Crashlytics;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only the Wi-Fi network is checked, so a change on mobile data alone never starts a
            // sync.
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (netInfo.isConnected()) {
                SyncIntentService.startActionSync(context);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
