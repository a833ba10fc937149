// Stand-in for the ads library, which no registry here serves: there is no ad network, so every
// load fails (no fill), told to the AdListener later on the main thread; nothing is ever shown.
package com.google.android.gms.ads;

public final class AdSize {

    /**
     * Holds no dimensions, unlike the library's size.
     */
    public static final AdSize SMART_BANNER = new AdSize();
}
