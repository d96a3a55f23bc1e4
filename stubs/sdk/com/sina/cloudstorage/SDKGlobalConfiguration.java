// Stand-in for the Sina cloud storage SDK, which no registry serves: only the members the app calls.
package com.sina.cloudstorage;

public class SDKGlobalConfiguration {
    // The real SDK shifts the clock of signed requests; the stand-in client signs nothing.
    public static void setGlobalTimeOffset(int timeOffset) {
    }
}
