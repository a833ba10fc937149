// Stand-in for the billing library, which no registry here serves, under the names that
// BillingManager calls. There is no store: the client connects at once, the purchases query answers
// OK with only what a test recorded, and every purchase flow ends unpaid.
package com.android.billingclient.api;

import java.util.List;

/** The product details listener. */
public interface O0000o0 {

    /** onSkuDetailsResponse */
    void O000000o(int responseCode, List<O0000Oo> skuDetailsList);
}
