// Stand-in for LitePal's application class (LitePal is served by no registry): it keeps the
// application context that the DataSupport stand-in opens its database with.
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    /**
     * Returns null before onCreate has run, where LitePal throws an exception instead.
     */
    public static Context getContext() {
        return sContext;
    }
}
