/*
 * Stand-in for the WifiWizard2 Cordova plugin: the served npm package has no
 * getConnectedNetwork(), the one member that this app calls.
 */
package wifiwizard2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import org.apache.cordova.CordovaPlugin;

public class WifiWizard2 extends CordovaPlugin {

    /**
     * @return the Wi-Fi Network the device is connected to, or null when there is none
     */
    public Network getConnectedNetwork() {
        ConnectivityManager cm = (ConnectivityManager) cordova.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : cm.getAllNetworks()) {
            NetworkInfo info = cm.getNetworkInfo(network);
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
                return network;
            }
        }
        return null;
    }
}
