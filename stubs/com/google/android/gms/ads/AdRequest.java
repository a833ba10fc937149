// Stand-in for the ads library, which no registry here serves: there is no ad network, so every
// load fails (no fill), told to the AdListener later on the main thread; nothing is ever shown.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
