/*
 * Names the provider's authority and the single URI of its locales table, shared by the provider
 * and its callers.
 */
package com.su.locale.provider;

import android.net.Uri;

public final class LocaleContract {

    public static final String AUTHORITY = "com.su.locale.provider";

    public static final class Locales {
        /**
         * Update and delete expect an _id appended to this URI; query and insert use it bare.
         */
        public static final Uri contentUri = Uri.parse("content://" + AUTHORITY + "/locales");
    }
}
