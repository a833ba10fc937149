// Stand-in for the billing library, which no registry here serves, under the names that
// BillingManager calls. There is no store: the client connects at once, the purchases query answers
// OK with only what a test recorded, and every purchase flow ends unpaid.
package com.android.billingclient.api;

/** The purchase flow's parameters. */
public class O0000O0o {

    /** newBuilder */
    public static O000000o O0000Oo0() {
        return new O000000o();
    }

    public static class O000000o {
        /** setSku */
        public O000000o O000000o(String sku) {
            // Both setters drop their argument, which the library's builder keeps for the flow.
            return this;
        }

        /** setType */
        public O000000o O00000Oo(String skuType) {
            return this;
        }

        /** build */
        public O0000O0o O000000o() {
            return new O0000O0o();
        }
    }
}
