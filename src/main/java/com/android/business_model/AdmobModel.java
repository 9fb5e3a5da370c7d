/*
 * Builds AdMob banner views and starts loading them, then either returns the view, attaches it to
 * a given layout, or lays it over the current activity's content. callAd builds its view through
 * getAdView. callAdImmediately repeats the same build steps inline so it can attach the view with
 * FrameLayout gravity parameters.
 */
package com.android.business_model;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdmobModel {


    public static AdView getAdView(Context cnx, String ad_unit_id){
        //admob banner
        AdView adMobAdView  = new AdView( cnx);
        // The unit ID and size are set before loadAd, because the request is issued against them.
        adMobAdView.setAdUnitId(ad_unit_id);
        adMobAdView.setAdSize( AdSize.BANNER);
        AdRequest adRequest = new AdRequest.Builder().build();
        adMobAdView.loadAd( adRequest);
        return adMobAdView;
    }

    public static void callAd(Context cnx, String ad_unit_id, ViewGroup parent_layout) {
        //admob banner
        AdView adMobAdView = getAdView(cnx, ad_unit_id);
        // Add the AdMob AdView.
        parent_layout.addView(adMobAdView);
    }

    public static void callAdImmediately(Context cnx, String ad_unit_id, int gravity) {
        //admob banner
        AdView adMobAdView  = new AdView( cnx);
        adMobAdView.setAdUnitId(ad_unit_id);
        adMobAdView.setAdSize( AdSize.BANNER);
        adMobAdView.loadAd( new AdRequest.Builder().build());
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity);
        frameParams.setMargins(0, 0, 0, 0);
        // For a context that is not an Activity, the banner is built and starts loading but is
        // never attached.
        if(cnx instanceof Activity){
            ((Activity) cnx).addContentView(adMobAdView, frameParams);
        }
    }


}
