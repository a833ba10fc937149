// Stand-in for the billing library, which no registry here serves, under the names that
// BillingManager calls. There is no store: the client connects at once, the purchases query answers
// OK with only what a test recorded, and every purchase flow ends unpaid.
package com.android.billingclient.api;

/** The connection's state listener. */
public interface O00000o {

    /** onBillingSetupFinished */
    void O000000o(int responseCode);

    /** onBillingServiceDisconnected */
    void O000000o();
}
