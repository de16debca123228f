/*
 * Checks for a connected active network, using the context that DownloadCore.download stores; that
 * context must be set first, because isNetworkAllowed dereferences it.
 */
package download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtil {

    static Context context;

    static boolean isNetworkAllowed() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
