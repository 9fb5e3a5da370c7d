/*
 * Stand-in for the start-up ad SDK (com.intowow.sdk), which no registry here serves. Ad services
 * are not rebuilt: it shows no ad, logs the tracked events, and reports the start-up ad done at
 * once so that the app goes on to the game.
 */
package com.intowow.sdk;

import android.content.Context;

import com.intowow.sdk.utility.L;

import java.util.Map;

public final class I2WAPI {
    private static I2WAPI instance;

    private boolean debug;

    public interface OnAdFinishHandler {
        void onDone();
    }

    private I2WAPI() {
    }

    public static synchronized I2WAPI getInstance() {
        if (instance == null) {
            instance = new I2WAPI();
        }
        return instance;
    }

    public void init(Context context) {
        L.d("init %s", context.getPackageName());
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /** Push messages are not used by this stand-in. */
    public void registerGCM(String senderId) {
    }

    public void trackEvent(String event) {
        trackEvent(event, null);
    }

    public void trackEvent(String event, Map<String, String> properties) {
        L.d("trackEvent %s %s", event, properties);
    }

    /** No ad is to be had, so the start-up ad is done at once. */
    public void startAd(OnAdFinishHandler handler) {
        if (debug) {
            L.d("startAd: no ad");
        }
        handler.onDone();
    }
}
