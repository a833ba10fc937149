// Stand-in for the ads library, which no registry here serves: there is no ad network, so every
// load fails (no fill), told to the AdListener later on the main thread; nothing is ever shown.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
