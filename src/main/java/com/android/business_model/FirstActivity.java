/*
 * Launch screen that fixes portrait orientation, initialises the I2WAPI singleton, records an
 * event and shows its ad, then hands control to the Talsatia game activity and finishes itself.
 * The normal path runs through the onDone callback passed to startAd. The catch block takes the
 * same route at once when any setup call throws.
 */
package com.android.business_model;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.intowow.sdk.I2WAPI;
import com.intowow.sdk.utility.L;

import in.talsatia.Talsatia;

public class FirstActivity extends Activity {
    static final String TAG = FirstActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            L.d("Activity onCreate init,  %s","..");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // init runs first because the later calls use the same singleton. Any exception is
            // logged, and the game is started without the ad.
            I2WAPI.getInstance().init(this);
            I2WAPI.getInstance().setDebug(false);

            I2WAPI.getInstance().registerGCM("");

            I2WAPI.getInstance().trackEvent("oncreate");
            I2WAPI.getInstance().startAd(new I2WAPI.OnAdFinishHandler() {
                @Override
                public void onDone() {
                    Intent adIntent = new Intent();
                    adIntent.setClass(FirstActivity.this,Talsatia.class); //call the main game activity
                    startActivity(adIntent);
                    // Finishing here keeps the launch screen off the back stack, so Back from the
                    // game does not return to the ad.
                    finish();
                }
            });

        } catch (Exception e) {
            L.e("",e);
            startActivity(new Intent(this, Talsatia.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
