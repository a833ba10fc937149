// Stand-in for the billing library, which no registry here serves, under the names that
// BillingManager calls. There is no store: the client connects at once, the purchases query answers
// OK with only what a test recorded, and every purchase flow ends unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The billing client. */
public class O00000Oo {

    private static String testPurchasedSku;

    private final O0000Oo0 purchasesListener;
    private boolean ready;

    private O00000Oo(O0000Oo0 purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /** Only a test calls this: the purchases query reports this sku as bought; null clears it. */
    public static void setTestPurchase(String sku) {
        testPurchasedSku = sku;
    }

    /** newBuilder */
    public static O000000o O000000o(Context context) {
        return new O000000o();
    }

    /** isReady */
    public boolean O000000o() {
        return ready;
    }

    /** startConnection */
    public void O000000o(O00000o stateListener) {
        ready = true;
        // Reports OK (0) before returning, on every call; the library's client reports only after
        // binding to the store's service.
        stateListener.O000000o(0);
    }

    /** queryPurchases */
    public O0000OOo.O000000o O000000o(String skuType) {
        List<O0000OOo> purchases = new ArrayList<>();
        if (testPurchasedSku != null) {
            purchases.add(new O0000OOo(testPurchasedSku));
        }
        return new O0000OOo.O000000o(0, purchases);
    }

    /** querySkuDetailsAsync: no store, so no details. */
    public void O000000o(O0000o00 params, O0000o0 listener) {
        listener.O000000o(0, new ArrayList<O0000Oo>());
    }

    /** launchBillingFlow: billing unavailable (3), nothing bought. */
    public int O000000o(Activity activity, O0000O0o params) {
        purchasesListener.O000000o(3, null);
        return 3;
    }

    /** The client's builder. */
    public static class O000000o {
        private O0000Oo0 purchasesListener;

        /** setListener */
        public O000000o O000000o(O0000Oo0 purchasesListener) {
            this.purchasesListener = purchasesListener;
            return this;
        }

        /** build */
        public O00000Oo O000000o() {
            // Accepts a missing listener, unlike the library's build, which throws when none was
            // set.
            return new O00000Oo(purchasesListener);
        }
    }
}
