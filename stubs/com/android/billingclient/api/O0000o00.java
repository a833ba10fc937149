// Stand-in for the billing library, which no registry here serves, under the names that
// BillingManager calls. There is no store: the client connects at once, the purchases query answers
// OK with only what a test recorded, and every purchase flow ends unpaid.
package com.android.billingclient.api;

import java.util.List;

/** The product details query's parameters. */
public class O0000o00 {

    /** newBuilder */
    public static O000000o O00000o0() {
        return new O000000o();
    }

    public static class O000000o {
        /** setSkusList */
        public O000000o O000000o(List<String> skus) {
            // Both setters drop their argument, which the library's builder keeps for the query.
            return this;
        }

        /** setType */
        public O000000o O000000o(String skuType) {
            return this;
        }

        /** build */
        public O0000o00 O000000o() {
            return new O0000o00();
        }
    }
}
