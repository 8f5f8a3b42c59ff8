// Stand-in for the ad SDK (an ad service that is not rebuilt here): only the members the app calls.
package com.bytedance.sdk.openadsdk;

/** Privacy switches; the app keeps every default. */
public abstract class TTCustomController {
}
