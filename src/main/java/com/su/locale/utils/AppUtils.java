/*
 * Static helpers shared by the screens: permission checks, parsing and building locales from
 * resource codes, pick lists for the add dialog, the pro flag in default preferences, and ad
 * handling. The code string format follows Locale.toString: parseLocaleCode splits it and
 * createLocale rebuilds it, and the two round-trip each form in the resource array. The list
 * builders and the provider seed all read the same R.array.al_merge_codes. Ad calls consult the
 * pro flag first, so a pro user never starts an ad load.
 */
package com.su.locale.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.su.locale.R;
import com.su.locale.model.LocaleItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AppUtils {

    //检查是否获取权限
    public static boolean hasConfigPermission(@NonNull Context context) {
        // The permission is named by string and compared with PERMISSION_GRANTED, so it is true
        // only after the permission has been granted to this package.
        return ContextCompat.checkSelfPermission(context, "android.permission.CHANGE_CONFIGURATION") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds one entry per distinct language. set.add returns false for a code whose language was
     * already seen, so "de_DE" after "de" adds nothing. Each entry reads "<code>  ( <name in
     * English> / <name in the default locale> )", and the sort orders entries by their leading
     * code.
     */
    public static ArrayList<String> getLanguageList(Context context) {
        Set<String> set = new HashSet<>();
        ArrayList<String> list = new ArrayList<>();
        String[] strs = context.getResources().getStringArray(R.array.al_merge_codes);
        Locale local = new Locale("en");
        for (String item : strs) {
            LocaleItem n = AppUtils.parseLocaleCode(item);
            if (set.add(n.language)) {
                Locale loc = AppUtils.createLocale(n.language, n.country, n.script, n.variant);
                list.add(loc.getLanguage() + "  ( " + loc.getDisplayLanguage(local) + " / " + loc.getDisplayLanguage() + " )");
            }
        }
        Collections.sort(list);
        return list;
    }

    public static ArrayList<String> getCountryList(Context context) {
        Set<String> set = new HashSet<>();
        ArrayList<String> list = new ArrayList<>();
        String[] strs = context.getResources().getStringArray(R.array.al_merge_codes);
        Locale local = new Locale("en");
        for (String item : strs) {
            LocaleItem n = AppUtils.parseLocaleCode(item);
            // Codes without a country are skipped; the first code seen for a country supplies the
            // locale whose names are shown.
            if (!TextUtils.isEmpty(n.country)) {
                if (set.add(n.country)) {
                    Locale loc = AppUtils.createLocale(n.language, n.country, n.script, n.variant);
                    list.add(loc.getCountry() + "  ( " + loc.getDisplayCountry(local) + " / " + loc.getDisplayCountry() + " )");
                }
            }
        }
        Collections.sort(list);
        return list;
    }

    public static ArrayList<String> getScriptList(Context context) {
        Set<String> set = new HashSet<>();
        ArrayList<String> list = new ArrayList<>();
        String[] strs = context.getResources().getStringArray(R.array.al_merge_codes);
        Locale local = new Locale("en");
        for (String item : strs) {
            LocaleItem n = AppUtils.parseLocaleCode(item);
            if (!TextUtils.isEmpty(n.script)) {
                if (set.add(n.script)) {
                    // Locale.getScript and getDisplayScript exist only from API 21, so older
                    // devices list the bare script code, e.g. "Hans".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Locale loc = AppUtils.createLocale(n.language, n.country, n.script, n.variant);
                        list.add(loc.getScript() + "  ( " + loc.getDisplayScript(local) + " / " + loc.getDisplayScript() + " )");
                    } else {
                        list.add(n.script);
                    }
                }
            }
        }
        Collections.sort(list);
        return list;
    }

    public static ArrayList<String> getVariantList(Context context) {
        Set<String> set = new HashSet<>();
        ArrayList<String> list = new ArrayList<>();
        String[] strs = context.getResources().getStringArray(R.array.al_merge_codes);
        Locale local = new Locale("en");
        for (String item : strs) {
            LocaleItem n = AppUtils.parseLocaleCode(item);
            // Only codes with a variant contribute, deduplicated on the variant string alone, e.g.
            // "POSIX" once however many languages use it.
            if (!TextUtils.isEmpty(n.variant)) {
                if (set.add(n.variant)) {
                    Locale loc = AppUtils.createLocale(n.language, n.country, n.script, n.variant);
                    list.add(loc.getVariant() + "  ( " + loc.getDisplayVariant(local) + " / " + loc.getDisplayVariant() + " )");
                }
            }
        }
        Collections.sort(list);
        return list;
    }

    /**
     * Splits at most three underscores. Traces: "en" gives language only; "en_US" gives country
     * "US"; "ca_ES_VALENCIA" gives variant "VALENCIA"; "sr__#Latn" finds the second "_" at index
     * 0, so country stays "" and the rest "#Latn" becomes script "Latn". Whatever follows the
     * second "_" is read as script if it contains "#", otherwise as variant. Language is set on
     * every path; the other three parts default to "".
     */
    public static LocaleItem parseLocaleCode(@NonNull String code) {
        String language = null, country = "", script = "", variant = "";
        if (code.contains("_")) {
            int sub = code.indexOf("_");
            language = code.substring(0, sub);
            code = code.substring(sub + 1);
            if (code.contains("_")) {
                sub = code.indexOf("_");
                if (sub > 0) {
                    country = code.substring(0, sub);
                }
                code = code.substring(sub + 1);
                if (code.contains("#")) {
                    script = code.substring(1);
                } else {
                    variant = code;
                }
            } else {
                country = code;
            }
        } else {
            language = code;
        }
        Locale l = createLocale(language, country, script, variant);
        // The label is the locale named in its own language, so the list shows each locale as its
        // speakers write it.
        return new LocaleItem(l.getDisplayName(l), language, country, script, variant);
    }

    /**
     * On API 21 and up, Locale.Builder checks each part and throws IllformedLocaleException for a
     * malformed one, such as a language containing a digit; "" clears a field. Below 21 the script
     * is dropped and the three-argument constructor accepts any strings.
     */
    public static Locale createLocale(String lng, String region, String script, String variant) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Locale.Builder builder = new Locale.Builder()
                    .setLanguage(lng)
                    .setRegion(region)
                    .setScript(script)
                    .setVariant(variant);
            return builder.build();
        }
        return new Locale(lng, region, variant);
    }

    public static boolean isProVersion(Context context) {
        // Defaults to false, so a fresh install runs as the free version until setProVersion(true)
        // is called.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_is_pro_version", false);
    }

    @SuppressLint("ApplySharedPref")
    public static void setProVersion(Context context, boolean isPro) {
        // commit writes synchronously, so an isProVersion call made right afterwards already reads
        // the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_is_pro_version", isPro).commit();
    }

    public static void initAds(Activity activity) {
        // MobileAds is initialised only for free users; pro users skip the SDK entirely.
        if (!isProVersion(activity)) {
            MobileAds.initialize(activity);
        }
    }

    public static AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Calls callback.onAdDone exactly once on every path: at once for pro users, after the ad
     * closes when one is loaded, and at once otherwise. Callers should therefore put the action
     * that follows the ad inside the callback rather than after this call.
     */
    public static void showInterstitialAd(Activity activity, InterstitialAd interstitialAd, AdCallback callback) {
        if (AppUtils.isProVersion(activity)) {
            callback.onAdDone();
            return;
        }
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            // The listener is replaced on each show, so onAdClosed reports to the callback of the
            // latest call.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    callback.onAdDone();
                    // Starts loading the next ad after the shown one closes, so a later call can
                    // find it ready.
                    interstitialAd.loadAd(createAdRequest());
                }
            });
            interstitialAd.show();
        } else {
            // A load starts only if none is already running; the user is never kept waiting for
            // it.
            if (interstitialAd != null && !interstitialAd.isLoading()){
                interstitialAd.loadAd(createAdRequest());
            }
            callback.onAdDone();
        }
    }

    public static void hideKeyboard(Activity activity, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hides the keyboard whether it was shown explicitly or implicitly.
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    public static void showKeyboard(Context context, View view) {
        // Focus is requested first because the input method shows the keyboard for a view that has
        // input focus.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * True only the first time it is asked after the app is installed.
     */
    public static boolean isFirstRun(Context context) {
        // The flag is cleared as soon as it is read true, so a second call returns false even
        // within the same run; commit persists it before returning.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isFirstRun = sp.getBoolean("pref_is_first_run", true);
        if (isFirstRun) {
            sp.edit().putBoolean("pref_is_first_run", false).commit();
        }
        return isFirstRun;
    }

    public static void shareText(Context context, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The subject doubles as the chooser title; startActivity runs on the caller's context as
        // given.
        context.startActivity(Intent.createChooser(intent, subject));
    }

    public static String getStoreUrl(Context context) {
        // Built from the running package name, e.g. com.su.locale gives a details page ending
        // "id=com.su.locale".
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openStorePage(Activity activity) {
        openUrl(activity, getStoreUrl(activity));
    }

    /**
     * Single callback for showInterstitialAd, invoked once the ad step is finished or skipped.
     */
    public interface AdCallback {
        void onAdDone();
    }
}
