/*
 * Wraps one BroadcastReceiver registered on the given context. startObserver sets the listener and
 * registers, and shutdownObserver unregisters. The registered flag makes repeated calls harmless,
 * so this object never registers or unregisters the receiver twice.
 */
package com.calvovel.memlisten;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports the system's screen on, screen off and user present broadcasts to a listener.
 */
public class ScreenObserver {
    private Context mContext;
    private ScreenStateListener mListener;
    private boolean registered = false;

    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }

    /**
     * The system delivers these screen broadcasts only to receivers registered at run time, which
     * is why registerReceiver is used.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                mListener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mListener.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                mListener.onUserPresent();
            }
        }
    };

    public ScreenObserver(Context context) {
        mContext = context;
    }

    // The activities start it on every resume and shut it down when they leave, so it stays
    // registered at most once.
    public void startObserver(ScreenStateListener listener) {
        // Set before the early return, so a repeated start switches the listener while keeping the
        // single registration.
        mListener = listener;
        if (registered)
            return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mContext.registerReceiver(mReceiver, filter);
        registered = true;
    }

    public void shutdownObserver() {
        if (registered) {
            // Must be the same context the receiver was registered on.
            mContext.unregisterReceiver(mReceiver);
            registered = false;
        }
    }
}
