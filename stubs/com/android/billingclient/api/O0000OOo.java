// Stand-in for the billing library, which no registry here serves, under the names that
// BillingManager calls. There is no store: the client connects at once, the purchases query answers
// OK with only what a test recorded, and every purchase flow ends unpaid.
package com.android.billingclient.api;

import java.util.List;

/** A purchase. */
public class O0000OOo {

    private final String sku;

    /**
     * Takes only a sku; the library's purchase is built from the store's JSON data and its
     * signature.
     */
    O0000OOo(String sku) {
        this.sku = sku;
    }

    /** getSku */
    public String O000000o() {
        return sku;
    }

    /** The purchases query's result. */
    public static class O000000o {
        private final int responseCode;
        private final List<O0000OOo> purchases;

        O000000o(int responseCode, List<O0000OOo> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        /** getResponseCode */
        public int O000000o() {
            return responseCode;
        }

        /** getPurchasesList */
        public List<O0000OOo> O00000Oo() {
            return purchases;
        }
    }
}
