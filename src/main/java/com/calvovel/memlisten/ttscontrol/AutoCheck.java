/*
 * Builds a one-line summary of an InitConfig, saying whether the app id, the key pair and the
 * listener are present and naming the TTS mode, then hands the shared instance to the given
 * Handler as message what 100, where the receiver reads the text back with obtainDebugMessage.
 */
package com.calvovel.memlisten.ttscontrol;

import android.content.Context;
import android.os.Handler;

/**
 * Checks an InitConfig and reports it (msg.what 100, obj this) for obtainDebugMessage.
 */
public class AutoCheck {
    private static AutoCheck instance;
    private String report = "";

    public static synchronized AutoCheck getInstance(Context context) {
        if (instance == null) instance = new AutoCheck();
        return instance;
    }

    public void check(InitConfig config, Handler handler) {
        synchronized (this) {
            // Built under the instance lock; isSet counts a null and an empty string alike as
            // missing, and the keys read as set only when both are.
            report = "appId " + (isSet(config.getAppId()) ? "set" : "missing")
                    + ", keys " + (isSet(config.getAppKey()) && isSet(config.getSecretKey()) ? "set" : "missing")
                    + ", mode " + config.getTtsMode()
                    + ", listener " + (config.getListener() != null ? "set" : "missing");
        }
        handler.sendMessage(handler.obtainMessage(100, this));
    }

    private static boolean isSet(String s) {
        return s != null && !s.isEmpty();
    }

    public String obtainDebugMessage() {
        return report;
    }
}
