/*
 * Checks whether a network connection is up. If it isn't, and the object was built with notify
 * true, it shows a toast; no result is returned.
 */
package com.calvovel.memlisten;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class PermissionCheck {
    private Activity ac;
    private boolean bNotify;

    public PermissionCheck(Activity activity, boolean notify) {
        ac = activity;
        bNotify = notify;
    }

    public void checkPNet() {
        ConnectivityManager cm = (ConnectivityManager) ac.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which is handled the same as disconnected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if ((info == null || !info.isConnected()) && bNotify) {
            Toast.makeText(ac, "网络未连接，请检查网络设置！", Toast.LENGTH_LONG).show();
        }
    }
}
