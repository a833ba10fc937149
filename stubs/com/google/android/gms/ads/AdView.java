// Stand-in for the ads library, which no registry here serves: there is no ad network, so every
// load fails (no fill), told to the AdListener later on the main thread; nothing is ever shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // Fails even with no size or unit id set; the library's view throws instead.
        MobileAds.failLoad(adListener);
    }

    public void destroy() {
        adListener = null;
    }
}
