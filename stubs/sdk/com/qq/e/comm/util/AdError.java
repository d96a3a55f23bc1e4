// Stand-in for the ad SDK (an ad service), which no registry serves: loads no ad and calls nothing back.
package com.qq.e.comm.util;

/**
 * Carries no error code or message, unlike the SDK's error.
 */
public class AdError {
}
