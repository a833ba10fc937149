/*
 * Exercises MainActivity end to end under Robolectric, using the real provider, resources and
 * preferences. Helpers start the activity, idle the main looper and poll until the list loader
 * settles, then read rows by binding fresh view holders. Database state is checked by querying the
 * provider directly through column(). Two shadows replace the activity manager and the root shell
 * so that both the permitted and the unpermitted paths for applying a locale can run. Tests that
 * call start() twice depend on preferences and the database surviving between activity instances.
 */
package com.su.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.O00000Oo;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.material.navigation.NavigationView;
import com.mj.RootTools.RootTools;
import com.mj.RootTools.Shell;
import com.su.locale.model.LocaleItem;
import com.su.locale.provider.LocaleContract;
import com.su.locale.utils.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each start() replaces this field, so later assertions read the newest activity instance.
     */
    private MainActivity activity;

    /** The host's activity manager, which applying a locale calls through reflection. */
    @Implements(className = "android.app.ActivityManagerNative", isInAndroidSdk = false)
    public static class ShadowActivityManagerNative {
        /**
         * Static so the test can read the Configuration passed to updateConfiguration after the
         * app's reflective call returns.
         */
        static Configuration updated;

        @Implementation
        protected static Object getDefault() throws ClassNotFoundException {
            Class<?> type = Class.forName("android.app.IActivityManager");
            // The proxy answers updateConfiguration by recording it and returning true, answers
            // getConfiguration with an empty Configuration, and returns null for every other
            // method.
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                if (method.getName().equals("updateConfiguration")) {
                    updated = (Configuration) args[0];
                    return true;
                }
                return method.getName().equals("getConfiguration") ? new Configuration() : null;
            });
        }
    }

    /** Records the thread that asks for a root shell; as on an unrooted device, asking throws. */
    @Implements(RootTools.class)
    public static class ShadowRootTools {
        static Thread caller;

        @Implementation
        protected static Shell getShell(boolean root) throws IOException {
            // Records the thread before throwing, so the no-root failure path still runs and the
            // test can check which thread made the request.
            caller = Thread.currentThread();
            throw new IOException("not rooted");
        }
    }

    @After
    public void clearPurchase() {
        // Resets the purchase set through setTestPurchase so a pro state never carries into the
        // next test.
        O00000Oo.setTestPurchase(null);
    }

    private void start() {
        // The idle runs work the activity posted during setup before any assertion reads views.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the list's loader to deliver the expected number of rows; returns their codes. */
    private List<String> rows(int expected) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.main_recyclerview);
        // Up to 500 rounds of 10 ms. The loop breaks only when no loader is running and the count
        // matches, so it does not accept a stale count from before a reload.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!activity.getSupportLoaderManager().hasRunningLoaders() && list.getAdapter().getItemCount() == expected) {
                break;
            }
            Thread.sleep(10);
        }
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            codes.add(text(row(i), R.id.locale_item_textview_sub_code));
        }
        // The message lists the codes actually shown; the count is asserted even if the wait timed
        // out.
        assertEquals(codes.toString(), expected, codes.size());
        return codes;
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.main_recyclerview);
        // Binds a fresh holder instead of reading on-screen children, so any position, including
        // one off screen, can be read or clicked through the adapter's own listeners.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private Menu toolbarMenu() {
        return ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu();
    }

    private void menu(int id) {
        // Dispatches the item as a real menu selection; the idle lets any resulting loader restart
        // or dialog be posted.
        toolbarMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void nav(int id) {
        navigationView().getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NavigationView navigationView() {
        return activity.findViewById(R.id.main_navigation_view);
    }

    private SearchView search(String query) {
        // Expanding the action view opens the SearchView; setQuery with submit false drives
        // filtering through query-text changes only.
        MenuItem item = toolbarMenu().findItem(R.id.action_menu_search);
        item.expandActionView();
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setQuery(query, false);
        return searchView;
    }

    private void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long column(String column, String code) {
        // Parses the code so that all four parts are matched exactly; "" parts match the
        // provider's column defaults. moveToFirst assumes the row exists, and the first matching
        // row's value is returned.
        LocaleItem item = AppUtils.parseLocaleCode(code);
        try (Cursor cursor = activity.getContentResolver().query(LocaleContract.Locales.contentUri, new String[]{column},
                "language = ? and country = ? and script = ? and variant = ?",
                new String[]{item.language, item.country, item.script, item.variant}, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void grantChangeConfiguration() {
        // Grants the permission on the shadow application, so hasConfigPermission returns true in
        // later starts.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CHANGE_CONFIGURATION");
    }

    @Test
    public void startShowsToolbarCurrentLocaleSeededListAndFreeDrawer() throws Exception {
        start();
        assertEquals("All locales", activity.getSupportActionBar().getTitle());
        assertEquals("English (United States) en_US", text(activity.getWindow().getDecorView(), R.id.main_locale_current_tv));
        List<String> codes = rows(78);
        assertEquals(Arrays.asList("ar", "ar_EG"), codes.subList(0, 2));
        assertTrue(codes.containsAll(Arrays.asList("sr__#Latn", "zh_CN_#Hans", "ca_ES_VALENCIA")));
        assertEquals("Deutsch (Deutschland)", text(row(codes.indexOf("de_DE")), R.id.locale_item_textview_title));
        assertEquals("Locales", text(navigationView().getHeaderView(0), R.id.drawer_header_name_tv));
        assertEquals(View.GONE, activity.findViewById(R.id.ban_container).getVisibility());
    }

    @Test
    public void drawerSwitchesListsAndTheChoiceIsReopenedAfterTheFirstStart() throws Exception {
        // Presets the list choice to 0, so the first start shows all locales; the second start
        // must show the liked list chosen through the drawer.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("pref_isshowlikelist", 0).commit();
        start();
        assertEquals("All locales", activity.getSupportActionBar().getTitle());
        rows(78);
        nav(R.id.main_nav_item_like_langs);
        assertEquals("Liked locales", activity.getSupportActionBar().getTitle());
        rows(0);

        start();
        assertEquals("Liked locales", activity.getSupportActionBar().getTitle());
        rows(0);
        nav(R.id.main_nav_item_all_langs);
        rows(78);
    }

    @Test
    public void likeCheckBoxMovesRowInAndOutOfLikedList() throws Exception {
        start();
        // Ticking like sets in_mylist to 1 through the provider, which the liked list then reads.
        List<String> codes = rows(78);
        ((View) row(codes.indexOf("de")).findViewById(R.id.locale_item_checkbox_like)).performClick();
        ((View) row(codes.indexOf("fr")).findViewById(R.id.locale_item_checkbox_like)).performClick();
        assertEquals(1, column("in_mylist", "de"));

        nav(R.id.main_nav_item_like_langs);
        // The liked list holds exactly the two ticked rows; searching "Deutsch" narrows it to
        // "de".
        assertEquals(Arrays.asList("de", "fr"), rows(2));
        search("Deutsch");
        assertEquals(Arrays.asList("de"), rows(1));

        ((View) row(0).findViewById(R.id.locale_item_checkbox_like)).performClick();
        assertEquals(0, column("in_mylist", "de"));
        rows(0);
    }

    @Test
    public void addDialogPicksCodesInsertsLikedRowAndRejectsBadInput() throws Exception {
        // The add dialog shows the keyboard on open; its pick view's context menu holds entries
        // like those from getLanguageList, and the one starting "fr " fills in the language field.
        start();
        rows(78);
        menu(R.id.menu_add_language);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        dialog.findViewById(R.id.add_language_pick).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().startsWith("fr ")) {
                menu.performItemAction(menu.getItem(i), 0);
            }
        }
        assertEquals("fr", ((TextView) dialog.findViewById(R.id.add_language_et)).getText().toString());
        ((TextView) dialog.findViewById(R.id.add_country_et)).setText("CI");
        ((TextView) dialog.findViewById(R.id.add_label_et)).setText("Mine");
        // The saved row fr_CI carries the custom label "Mine" and starts in the liked list,
        // bringing the full list to 79.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        List<String> codes = rows(79);
        assertEquals("Mine", text(row(codes.indexOf("fr_CI")), R.id.locale_item_textview_title));
        assertEquals(1, column("in_mylist", "fr_CI"));

        // An empty language and the malformed "f1" each raise their own toast, and the row count
        // stays at 79.
        for (String language : new String[]{"", "f1"}) {
            menu(R.id.menu_add_language);
            ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.add_language_et)).setText(language);
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            assertEquals(activity.getString(language.isEmpty() ? R.string.al_dlg_msg_language_empty_error
                    : R.string.al_dlg_msg_locale_error), ShadowToast.getTextOfLatestToast());
            rows(79);
        }
    }

    @Test
    public void deleteButtonOnlyOnAddedRowsAndRemovesAfterConfirm() throws Exception {
        start();
        // Inserting with only language and country leaves preset_flg at its default 0, which marks
        // the row as user-added.
        ContentValues values = new ContentValues();
        values.put("language", "fr");
        values.put("country", "CI");
        activity.getContentResolver().insert(LocaleContract.Locales.contentUri, values);
        List<String> codes = rows(79);
        // The delete button is hidden on preset rows and shown on added ones; confirming removes
        // the row, returning the list to 78.
        assertEquals(View.INVISIBLE, row(codes.indexOf("fr_FR")).findViewById(R.id.locale_item_btn_delete).getVisibility());
        View delete = row(codes.indexOf("fr_CI")).findViewById(R.id.locale_item_btn_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(rows(78).contains("fr_CI"));
    }

    @Test
    public void searchFiltersByLabelLanguageCountryAndCodeThenBackShowsAll() throws Exception {
        start();
        rows(78);
        // "Deutsch" matches by label, giving the five German rows in code order.
        SearchView searchView = search("Deutsch");
        assertEquals(Arrays.asList("de", "de_AT", "de_CH", "de_DE", "de_DE_1901"), rows(5));
        // "enUS" matches codes without their separators, "zh_CN_#Hans" matches the full code, and
        // the quote in "d'x" just yields no rows.
        searchView.setQuery("enUS", false);
        assertEquals(Arrays.asList("en_US", "en_US_POSIX"), rows(2));
        searchView.setQuery("zh_CN_#Hans", false);
        assertEquals(Arrays.asList("zh_CN_#Hans"), rows(1));
        searchView.setQuery("d'x", false);
        rows(0);
        // The first back press clears the search and restores all 78 rows without finishing the
        // activity.
        activity.onBackPressed();
        rows(78);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sortByCountryHidesEmptyCountriesInFullListOnlyAndRecentComesFirst() throws Exception {
        start();
        List<String> codes = rows(78);
        ((View) row(codes.indexOf("de")).findViewById(R.id.locale_item_checkbox_like)).performClick();
        // Sorting by country drops the 7 rows with no country from the full list (78 to 71),
        // leaving hy_AM first; the liked list still shows the country-less "de".
        menu(R.id.menu_sort_by_country_code);
        codes = rows(71);
        assertEquals("hy_AM", codes.get(0));
        assertFalse(codes.contains("de"));
        nav(R.id.main_nav_item_like_langs);
        assertEquals(Arrays.asList("de"), rows(1));

        nav(R.id.main_nav_item_all_langs);
        ContentValues values = new ContentValues();
        // Stamps ja_JP with last_time 5 through an update by _id, while every other row keeps 0,
        // so ja_JP must sort first under "recently".
        values.put("last_time", 5);
        activity.getContentResolver().update(ContentUris.withAppendedId(LocaleContract.Locales.contentUri,
                column("_id", "ja_JP")), values, null, null);
        menu(R.id.menu_sort_by_recently);
        assertEquals("ja_JP", rows(78).get(0));

        start();
        // The chosen sort survives a restart, shown by its menu item being checked.
        assertTrue(toolbarMenu().findItem(R.id.menu_sort_by_recently).isChecked());
    }

    @Test
    @Config(shadows = ShadowActivityManagerNative.class)
    public void tappingRowAppliesLocaleWithPermission() throws Exception {
        // With the permission granted and the activity manager shadowed, tapping fr_FR passes
        // Locale.FRANCE to updateConfiguration. The header updates, last_time is stamped and a
        // success toast appears.
        grantChangeConfiguration();
        start();
        rows(78);
        search("frFR");
        rows(1);
        row(0).findViewById(R.id.locale_item_parent).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Locale.FRANCE, ShadowActivityManagerNative.updated.locale);
        assertEquals("French (France) fr_FR", text(activity.getWindow().getDecorView(), R.id.main_locale_current_tv));
        assertTrue(column("last_time", "fr_FR") > 0);
        assertEquals(activity.getString(R.string.al_toast_msg_change_lang_success), ShadowToast.getTextOfLatestToast());
        rows(78);
    }

    @Test
    @Config(shadows = ShadowRootTools.class, instrumentedPackages = "com.mj.RootTools")
    public void tappingRowWithoutPermissionLeadsThroughDialogToHelp() throws Exception {
        // Without the permission, tapping a row opens a dialog; its negative button leads to
        // HelpActivity only after the root request fails.
        start();
        row(0).findViewById(R.id.locale_item_parent).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        Intent help = nextStarted();
        // The help intent is started asynchronously after the failure, so the test polls for it in
        // 10 ms steps.
        for (int i = 0; help == null && i < 500; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            help = nextStarted();
        }
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // The root grant can wait for seconds, so it must not hold the main thread.
        assertNotSame(Looper.getMainLooper().getThread(), ShadowRootTools.caller);
    }

    @Test
    public void helpItemOpensHelpScreenWithGrantCommand() {
        // The help item is dispatched through the toolbar menu, and the started HelpActivity's
        // text includes the pm grant command for this package.
        start();
        menu(R.id.main_nav_sub_menu_help);
        Intent intent = nextStarted();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        assertTrue(text(help.getWindow().getDecorView(), R.id.help_text_tv)
                .contains("pm grant com.su.locale android.permission.CHANGE_CONFIGURATION"));
    }

    @Test
    public void drawerShareAndPrivacyPolicySendTheirIntents() {
        start();
        // Share wraps an ACTION_SEND carrying the store link in a chooser; the privacy policy item
        // opens its page with ACTION_VIEW.
        nav(R.id.main_nav_sub_menu_share);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("store/apps/details?id=com.su.locale"));

        nav(R.id.menu_privacy_policy);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://blog.example.com/?p=1", view.getDataString());
    }

    @Test
    public void upgradeLeavesAppFreeUntilATestRecordsThePurchase() {
        start();
        // Choosing upgrade alone changes nothing: the header stays "Locales" and the pro flag
        // stays false.
        nav(R.id.main_nav_sub_upgrade_to_pro);
        assertEquals("Locales", text(navigationView().getHeaderView(0), R.id.drawer_header_name_tv));
        assertTrue(navigationView().getMenu().findItem(R.id.main_nav_sub_upgrade_to_pro) != null);
        assertFalse(AppUtils.isProVersion(activity));

        // After a recorded purchase and a restart, the header reads "Locales Pro", the upgrade
        // item is removed and the banner container is gone.
        O00000Oo.setTestPurchase("pro_version");
        start();
        assertEquals("Locales Pro", text(navigationView().getHeaderView(0), R.id.drawer_header_name_tv));
        assertNull(navigationView().getMenu().findItem(R.id.main_nav_sub_upgrade_to_pro));
        assertEquals(View.GONE, activity.findViewById(R.id.ban_container).getVisibility());
    }

    @Test
    public void ratePromptEverySecondStartWithPermissionUntilOk() {
        grantChangeConfiguration();
        // Cumulative dialogs shown after starts 1 to 6: none, a prompt on start 2 (dismissed),
        // nothing new on start 3, a second prompt on start 4 (accepted, opening the store page),
        // and none after that.
        int[] promptsAfterEachStart = {0, 1, 1, 2, 2, 2};
        for (int i = 0; i < promptsAfterEachStart.length; i++) {
            start();
            assertEquals(promptsAfterEachStart[i], ShadowDialog.getShownDialogs().size());
            if (i == 1) {
                clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
            } else if (i == 3) {
                clickDialogButton(DialogInterface.BUTTON_POSITIVE);
                assertEquals("https://play.google.com/store/apps/details?id=com.su.locale", nextStarted().getDataString());
            }
        }
    }

    @Test
    public void backClosesDrawerThenSearchThenLeaves() {
        start();
        DrawerLayout drawer = activity.findViewById(R.id.main_drawer_layout);
        SearchView searchView = search("en");
        // The drawer opens over an expanded search, so back presses must close the drawer, then
        // collapse the search, then finish.
        drawer.openDrawer(Gravity.START, false);
        activity.onBackPressed();
        // Lets the drawer's close animation run; computeScroll settles the drag helper so
        // isDrawerOpen reports the final state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(searchView.isIconified());
        activity.onBackPressed();
        assertTrue(searchView.isIconified());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void parseLocaleCodeReadsEachCodeForm() {
        // Each form must round-trip: parse, rebuild with createLocale, and compare with toString,
        // e.g. "sr__#Latn" returns unchanged.
        for (String code : new String[]{"en", "en_US", "sr__#Latn", "zh_CN_#Hans", "ca_ES_VALENCIA"}) {
            LocaleItem item = AppUtils.parseLocaleCode(code);
            assertEquals(code, AppUtils.createLocale(item.language, item.country, item.script, item.variant).toString());
        }
        LocaleItem item = AppUtils.parseLocaleCode("zh_CN_#Hans");
        // Checks the split itself: "zh_CN_#Hans" gives "zh", "CN", "Hans" and an empty variant.
        assertEquals(Arrays.asList("zh", "CN", "Hans", ""), Arrays.asList(item.language, item.country, item.script, item.variant));
    }
}
