/*
 * Stand-in for the Google Mobile Ads SDK's AdView. Ad services are not rebuilt here: this banner
 * fetches nothing and shows a plain coloured bar of its AdSize once an ad is loaded. It is not
 * clickable.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
    private String adUnitId;
    private AdSize adSize;
    private boolean loading;

    public AdView(Context context) {
        super(context);
        setClickable(false);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAd(AdRequest request) {
        // This stub fetches nothing: isLoading stays true and the view only turns a fixed colour.
        // The SDK's AdView requests an ad, and isLoading is false once the load ends.
        loading = true;
        setBackgroundColor(Color.rgb(255, 200, 0));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int w = adSize == null ? 0 : (int) (adSize.width * density);
        int h = adSize == null ? 0 : (int) (adSize.height * density);
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }
}
