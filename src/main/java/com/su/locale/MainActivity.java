/*
 * Lists locales stored in a content provider, lets the user filter, search, sort, add, like and
 * delete them, and switches the device locale when a row is tapped. onCreate sets up ads, the
 * toolbar, the list and the drawer. The drawer choice sets showLikedOnly and calls
 * refreshLocaleList, whose loader turns showLikedOnly, searchQuery and the saved sort mode into a
 * SQL selection and order; each loaded cursor reaches LocaleListAdapter through swapCursor. A
 * tapped row waits for the interstitial, then selectLocale checks CHANGE_CONFIGURATION, may try a
 * grant through a root shell, and applyLocale pushes the locale through reflection. Pro status
 * from BillingManager toggles the banner and the upgrade menu item.
 */
package com.su.locale;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.navigation.NavigationView;
import com.mj.RootTools.Command;
import com.mj.RootTools.RootTools;
import com.mj.RootTools.Shell;
import com.su.locale.provider.LocaleContract;
import com.su.locale.utils.AppUtils;
import com.su.locale.utils.BillingManager;
import com.su.locale.utils.RateDialogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private TextView headerNameText;
    private RecyclerView localeList;
    private Cursor cursor;
    private TextView currentLocaleText;
    private DrawerLayout drawerLayout;
    private ActionBar actionBar;
    private Menu navMenu;
    private SharedPreferences prefs;
    private LocaleListAdapter adapter;
    private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks;
    /**
     * bindLocale reads the cursor by index, so this order is a contract: 0 _id, 1 label, 2
     * language, 3 country, 4 preset_flg, 5 in_mylist, 6 variant, 7 script. Reordering or inserting
     * a column here shifts every getInt/getString there.
     */
    private final String[] localeColumns = {"_id"
            , "label"
            , "language"
            , "country"
            , "preset_flg"
            , "in_mylist"
            , "variant"
            , "script"};
    /**
     * Read by onCreateLoader when it builds the selection. onNavItemSelected sets it before
     * calling refreshLocaleList so the restarted loader sees the new value.
     */
    private boolean showLikedOnly = false;

    private AdView adView;
    /**
     * Both ad fields stay null in pro mode because setupAds creates them only for the free
     * version.
     */
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // showStartupNotice ends in setupAds, which builds ad requests, so the ad setup in
        // AppUtils is run before it.
        AppUtils.initAds(this);
        showStartupNotice();
        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));


        // The toolbar set just above becomes the support action bar. onNavItemSelected later
        // writes the list title through this reference.
        actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        actionBar.setDisplayHomeAsUpEnabled(true);


        // The list must be set up before navigation. setupNavigation selects a nav item, and that
        // refreshes the list through localeList and sets the title through actionBar, which is
        // assigned above.
        setupRecyclerView();
        setupNavigation();

    }

    /**
     * BillingManager reports the pro state here. The state is stored first so refreshProState,
     * which reads it back through AppUtils.isProVersion, sees the new value.
     */
    private BillingManager.ProStatusListener premissionListener = new BillingManager.ProStatusListener() {
        @Override
        public void onProStatusChanged(boolean isPro) {
            AppUtils.setProVersion(MainActivity.this, isPro);
            refreshProState();
        }
    };

    /**
     * Depends on headerNameText and navMenu, which setupNavigation assigns, so it must not run
     * before that. Pro mode hides the banner container and removes the upgrade item, with any
     * failure of the removal ignored. Free mode only restores the plain title and shows the banner
     * container.
     */
    private void refreshProState() {
        boolean isProMode = AppUtils.isProVersion(this);
        if (isProMode) {
            headerNameText.setText(R.string.app_name_pro);
            try {
                navMenu.removeItem(R.id.main_nav_sub_upgrade_to_pro);
            } catch (Exception | Error e) {
            }
            findViewById(R.id.ban_container).setVisibility(View.GONE);
        } else {
            headerNameText.setText(R.string.app_name);
            findViewById(R.id.ban_container).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the listener is registered and the billing check started again
        // each time the screen returns to the foreground.
        BillingManager.getInstance().setProListener(premissionListener).init(this);

        // The resources' configuration gives the locale in effect now, so the header text matches
        // it after a change made while this screen was away.
        Configuration config = getResources().getConfiguration();
        showCurrentLocale(config.locale);

    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, then an open search view, and only then leaves the
        // activity.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else {
            if (!closeSearchView()) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Returns true when it consumed the back press. Clearing the query text goes through the query
     * listener, which resets searchQuery and reloads the list before the view is iconified.
     * searchView is assigned in setupSearch, which runs when the options menu is created.
     */
    private boolean closeSearchView() {
        if (!searchView.isIconified()) {
            searchView.setQuery("", true);
            searchView.setIconified(true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The current filter text. onQueryTextChange compares against it to skip reloads,
     * onCreateLoader builds the LIKE clauses from it, and bindLocale hides the sub text while it
     * is non-empty.
     */
    private String searchQuery = "";
    SearchView searchView;
    MenuItem searchMenuItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        setupSearch(menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Sort modes 0, 1 and 2 map to language, country and recent order; any other stored value
        // leaves no sort item checked.
        int sortMode = PreferenceManager.getDefaultSharedPreferences(this).getInt("sp_key_my_sort_mode", 0);
        switch (sortMode) {
            case 0:
                menu.findItem(R.id.menu_sort_by_language_code).setChecked(true);
                break;
            case 1:
                menu.findItem(R.id.menu_sort_by_country_code).setChecked(true);
                break;
            case 2:
                menu.findItem(R.id.menu_sort_by_recently).setChecked(true);
                break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each sort item saves its mode (which also reloads the list) and marks itself checked.
        // The search item returns true because its action view handles the search. The help item
        // opens its screen only after the interstitial step finishes.
        switch (item.getItemId()) {
            case R.id.menu_add_language:
                showAddLocaleDialog();
                return true;
            case R.id.menu_sort_by_language_code:
                saveSortMode(0);
                item.setChecked(true);
                return true;
            case R.id.menu_sort_by_country_code:
                saveSortMode(1);
                item.setChecked(true);
                return true;
            case R.id.menu_sort_by_recently:
                saveSortMode(2);
                item.setChecked(true);
                return true;
            case R.id.action_menu_search:
                return true;
            case android.R.id.home:
                drawerLayout.openDrawer(Gravity.START);
                return true;
            case R.id.main_nav_sub_menu_help:
                runAfterInterstitial(new AfterAdCallback() {
                    @Override
                    public void onDone() {
                        openHelpActivity();
                    }
                });
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showCurrentLocale(Locale loc) {
        // Shows the display name and the code together, for example a US English locale gives
        // "English (United States) en_US" when the default locale is English.
        currentLocaleText.setText(loc.getDisplayName() + " " + loc.toString());
    }

    private void showStartupNotice() {
        // The rate dialog is offered only once the configuration permission is held; the ads are
        // set up either way.
        if (AppUtils.hasConfigPermission(this)) {
            RateDialogHelper.showRateDialog(this,
                    getString(R.string.app_name),
                    2);
        }

        setupAds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The banner is destroyed with the activity, and any throwable from it is swallowed so
        // shutdown continues.
        try {
            if (adView != null)
                adView.destroy();
        } catch (Error | Exception e) {
        }
    }

    private void setupAds() {
        // Free mode loads an interstitial and a smart banner. The banner container is shown at
        // once, hidden again if the banner fails to load, and shown once it loads. Pro mode
        // creates neither ad and hides the container.
        if (!AppUtils.isProVersion(this)) {
            //interstitial
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000001");
            interstitialAd.loadAd(AppUtils.createAdRequest());

            //banner
            findViewById(R.id.ban_container).setVisibility(View.VISIBLE);
            adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000002");
            ((LinearLayout) findViewById(R.id.ban_container)).addView(adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    findViewById(R.id.ban_container).setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    findViewById(R.id.ban_container).setVisibility(View.VISIBLE);
                }
            });
            adView.loadAd(AppUtils.createAdRequest());
        } else {
            findViewById(R.id.ban_container).setVisibility(View.GONE);
        }
    }

    /**
     * The action runs from the ad callback, so navigation happens only after AppUtils reports the
     * interstitial is done.
     */
    private void runAfterInterstitial(final AfterAdCallback afterAdCallback) {
        AppUtils.showInterstitialAd(this, interstitialAd, new AppUtils.AdCallback() {
            @Override
            public void onAdDone() {
                afterAdCallback.onDone();
            }
        });
    }

    /**
     * Used both by the help menu item and as the fallback when the root grant in selectLocale
     * throws.
     */
    private void openHelpActivity() {
        Intent i = new Intent(this, HelpActivity.class);
        startActivity(i);
    }

    /**
     * Called from onCreateOptionsMenu, so searchView and searchMenuItem stay null until the
     * options menu exists. The searchable info ties the view to this activity's component.
     */
    private void setupSearch(Menu menu) {
        searchMenuItem = menu.findItem(R.id.action_menu_search);

        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);


        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchView.setSearchableInfo(searchManager.
                getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                // Skips a reload when the text has not changed, for example when the view reports
                // the same text again, so the loader is not restarted needlessly. Returning false
                // keeps the view's default handling.
                if (searchQuery.equals(newText)) {
                    return false;
                }
                applySearchQuery(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the view clears the filter so the full list returns.
                applySearchQuery("");
                return false;
            }
        });
    }

    /**
     * The field is written before the reload because onCreateLoader reads searchQuery when the
     * loader is restarted.
     */
    private void applySearchQuery(String query) {
        searchQuery = query;
        refreshLocaleList();
    }

    /**
     * commit writes synchronously, so getSortMode, read again inside onCreateLoader and
     * getSortOrder during refreshLocaleList, already sees the new mode.
     */
    private void saveSortMode(int mode) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt("sp_key_my_sort_mode", mode).commit();

        refreshLocaleList();

    }

    private void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * These are fields rather than locals because contextMenuListener, created once, writes picked
     * codes into them. Each call of showAddLocaleDialog points them at the new dialog's views.
     */
    AppCompatEditText languageEdit;
    AppCompatEditText countryEdit;
    AppCompatEditText scriptEdit;
    AppCompatEditText variantEdit;

    /**
     * Builds the add dialog. Each pick button opens a context menu of suggestions that fills its
     * own field, and OK validates the codes and inserts a new row.
     */
    private void showAddLocaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.add_sl_new_locale, null, false);


        final AppCompatEditText labelEdit = (AppCompatEditText) contentView.findViewById(R.id.add_label_et);
        languageEdit = (AppCompatEditText) contentView.findViewById(R.id.add_language_et);
        countryEdit = (AppCompatEditText) contentView.findViewById(R.id.add_country_et);
        scriptEdit = (AppCompatEditText) contentView.findViewById(R.id.add_script_et);
        variantEdit = (AppCompatEditText) contentView.findViewById(R.id.add_variant_et);

        builder.setTitle(R.string.al_action_menu_add);


        AppCompatButton languageButton = (AppCompatButton) contentView.findViewById(R.id.add_language_pick);
        AppCompatButton countryButton = (AppCompatButton) contentView.findViewById(R.id.add_country_pick);
        AppCompatButton variantButton = (AppCompatButton) contentView.findViewById(R.id.add_variant_pick);
        AppCompatButton scriptButton = (AppCompatButton) contentView.findViewById(R.id.add_script_pick);

        languageButton.setOnClickListener(showMenuClickListener);
        languageButton.setOnCreateContextMenuListener(contextMenuListener);
        countryButton.setOnClickListener(showMenuClickListener);
        countryButton.setOnCreateContextMenuListener(contextMenuListener);
        variantButton.setOnClickListener(showMenuClickListener);
        variantButton.setOnCreateContextMenuListener(contextMenuListener);
        scriptButton.setOnClickListener(showMenuClickListener);
        scriptButton.setOnCreateContextMenuListener(contextMenuListener);

        builder.setView(contentView);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed by the button regardless, so an empty language shows the
                // toast and drops the input.
                final String language = languageEdit.getText().toString();

                if (TextUtils.isEmpty(language)) {
                    showToast(R.string.al_dlg_msg_language_empty_error);
                    return;
                }

                // The label is kept as typed, while country, script and variant are trimmed.
                final String label = labelEdit.getText().toString();
                final String country = countryEdit.getText().toString().trim();
                final String script = scriptEdit.getText().toString().trim();
                final String variant = variantEdit.getText().toString().trim();

                try {
                    // The created Locale is discarded: the call serves as a check, and if it
                    // throws, nothing is inserted and the error toast is shown. The insert is in
                    // the same try, so a provider exception gives the same toast.
                    AppUtils.createLocale(language, country, script, variant);

                    ContentValues values = new ContentValues();
                    ContentResolver resolver = getContentResolver();
                    values.put("label", label);
                    values.put("language", language);
                    values.put("country", country);
                    values.put("script", script);
                    values.put("variant", variant);
                    // New rows are marked liked, so they also show in the liked list.
                    values.put("in_mylist", 1);
                    resolver.insert(LocaleContract.Locales.contentUri, values);
                } catch (Exception e) {
                    showToast(R.string.al_dlg_msg_locale_error);
                    return;
                }

            }
        });

        builder.create().show();

        // Focuses the label field and brings up the keyboard as soon as the dialog is shown.
        AppUtils.showKeyboard(this, labelEdit);
    }

    /**
     * A plain tap on a pick button opens the context menu that contextMenuListener fills, so the
     * user does not need a long press.
     */
    private View.OnClickListener showMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.showContextMenu();
        }
    };

    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The button id picks the suggestion source and the field to fill. Clearing the menu
            // first keeps a reopened menu from gathering duplicates, and it also lets
            // populateSuggestionMenu find each new item by its index.
            int id = v.getId();
            menu.clear();

            if (id == R.id.add_language_pick) {
                ArrayList<String> languageList = AppUtils.getLanguageList(MainActivity.this);
                populateSuggestionMenu(languageList, menu, R.string.al_dlg_label_select_language, languageEdit);
            } else if (id == R.id.add_country_pick) {
                ArrayList<String> countryList = AppUtils.getCountryList(MainActivity.this);
                populateSuggestionMenu(countryList, menu, R.string.al_dlg_label_select_locale, countryEdit);
            } else if (id == R.id.add_script_pick) {
                ArrayList<String> scriptList = AppUtils.getScriptList(MainActivity.this);
                populateSuggestionMenu(scriptList, menu, R.string.al_dlg_label_select_script, scriptEdit);
            } else if (id == R.id.add_variant_pick) {
                ArrayList<String> variantList = AppUtils.getVariantList(MainActivity.this);
                populateSuggestionMenu(variantList, menu, R.string.al_dlg_label_select_variant, variantEdit);
            }
        }
    };

    /**
     * Relies on the menu being empty on entry: item i is the one just added, so getItem(i)
     * attaches the listener to the right suggestion.
     */
    private void populateSuggestionMenu(
            ArrayList<String> suggestions
            , ContextMenu menu
            , int titleResId
            , final AppCompatEditText targetEdit) {

        int count = suggestions.size();
        menu.setHeaderTitle(titleResId);
        for (int i = 0; i < count; i++) {
            final String suggestion = suggestions.get(i);
            menu.add(suggestion);

            // picking an entry puts the code before "(" into the target field
            menu.getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Example: "fr (French)" gives "fr". A suggestion without "(" makes indexOf
                    // return -1, substring throws, the error is ignored, and the field is set to
                    // "".
                    String code = "";
                    try {
                        code = suggestion.substring(0, suggestion.indexOf("(")).trim();
                    } catch (Error | Exception ignored) {
                    }
                    if (targetEdit != null) {
                        targetEdit.setText(code);
                    }
                    // Returning false lets the menu carry on with its default handling after the
                    // field is filled.
                    return false;
                }
            });
        }
    }

    /**
     * prefs and navMenu must be assigned before the first onNavItemSelected call below, and
     * headerNameText before refreshProState. On first run the full list is shown. Otherwise the
     * saved value 0 selects the liked list and 1 the full list, while any other value selects
     * nothing, so no loader is started yet.
     */
    private void setupNavigation() {
        drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.main_navigation_view);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        drawerLayout.closeDrawers();
                        onNavItemSelected(menuItem);
                        return true;
                    }
                });

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        navMenu = navigationView.getMenu();

        //设置头部 name 的不同显示状态
        View navHeaderView = navigationView.getHeaderView(0);
        headerNameText = (TextView) navHeaderView.findViewById(R.id.drawer_header_name_tv);
        refreshProState();

        if (AppUtils.isFirstRun(this)) {
            onNavItemSelected(navMenu.findItem(R.id.main_nav_item_all_langs));
        } else {
            int nav = prefs.getInt("pref_isshowlikelist", 1);
            if (nav == 0) {
                onNavItemSelected(navMenu.findItem(R.id.main_nav_item_like_langs));
            } else if (nav == 1) {
                onNavItemSelected(navMenu.findItem(R.id.main_nav_item_all_langs));
            }

        }
    }

    /**
     * Only the two list items change the list: each writes the saved choice (0 for liked, 1 for
     * all), sets showLikedOnly and the title, then reloads. Share, privacy policy and upgrade
     * leave the list alone.
     */
    private void onNavItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.main_nav_item_like_langs) {
            item.setChecked(true);
            showLikedOnly = true;
            prefs.edit().putInt("pref_isshowlikelist", 0).commit();
            actionBar.setTitle(getString(R.string.al_main_nav_item_like_langs));
            refreshLocaleList();
        } else if (id == R.id.main_nav_item_all_langs) {
            item.setChecked(true);
            prefs.edit().putInt("pref_isshowlikelist", 1).commit();
            showLikedOnly = false;
            actionBar.setTitle(getString(R.string.al_main_nav_item_all_langs));
            refreshLocaleList();
        } else if (id == R.id.main_nav_sub_menu_share) {
            AppUtils.shareText(this, "Surprise for you", getString(R.string.app_name) + " - Google Play:" + AppUtils.getStoreUrl(this) + "  Website:http://www." + getString(R.string.app_pref_s) + getString(R.string.app_pref_e) + ".com");
        } else if (id == R.id.menu_privacy_policy) {
            AppUtils.openUrl(this, "https://blog." + getString(R.string.app_pref_s) + getString(R.string.app_pref_e) + ".com/?p=" + getString(R.string.app_link_policy));
        } else if (id == R.id.main_nav_sub_upgrade_to_pro) {
            BillingManager.getInstance().purchasePro(this);
        }
    }

    /**
     * Only the layout is set here; the adapter is attached in refreshLocaleList. Fixed size tells
     * the view that adapter changes do not alter its own size.
     */
    private void setupRecyclerView() {
        localeList = (RecyclerView) findViewById(R.id.main_recyclerview);
        currentLocaleText = (TextView) findViewById(R.id.main_locale_current_tv);
        localeList.setLayoutManager(new LinearLayoutManager(this));
        localeList.setHasFixedSize(true);
        localeList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    /**
     * The first call creates the callbacks and starts the loader, and later calls restart it under
     * the same id so onCreateLoader rebuilds the query from the current filter, search and sort
     * state. Loader errors are swallowed. The adapter is made once; on the first call cursor is
     * still null and rows arrive through onLoadFinished.
     */
    private void refreshLocaleList() {

        final int LOADER_ID = 888;

        try {
            if (cursorCallbacks == null) {
                initCursorCallbacks();
                getSupportLoaderManager().initLoader(LOADER_ID, null, cursorCallbacks);
            } else {
                getSupportLoaderManager().restartLoader(LOADER_ID, null, cursorCallbacks);
            }
        } catch (Error | Exception ignored) {
        }

        if (adapter == null) {
            adapter = new LocaleListAdapter(cursor, new OnLocaleChosenListener() {
                @Override
                public void onLocaleChosen(final Locale locale, final long id) {
                    // Search is collapsed before the switch. searchMenuItem is null until the
                    // options menu exists, so a failure here is ignored.
                    try {
                        MenuItemCompat.collapseActionView(searchMenuItem);
                    } catch (Error | Exception ignored) {
                    }
                    runAfterInterstitial(new AfterAdCallback() {
                        @Override
                        public void onDone() {
                            selectLocale(locale, id);
                        }
                    });

                }
            });
            localeList.setAdapter(adapter);
        }

    }

    /**
     * Creates the loader callbacks once; refreshLocaleList checks the field so later reloads reuse
     * them.
     */
    private void initCursorCallbacks() {
        if (cursorCallbacks == null) {
            cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {
                    // Dropping both references keeps the adapter from reading a cursor the loader
                    // has released.
                    cursor = null;
                    adapter.swapCursor(null);
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                    cursor = data;
                    adapter.swapCursor(cursor);
                }

                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    // Example: liked list, query "en" gives "(in_mylist = 1) and (label like
                    // '%en%' or language||country like '%en%' or
                    // language||'_'||country||'_'||variant||'#'||script like '%en%' )". A row with
                    // language pt and country BR yields "ptBR" and "pt_BR_#" for the last two
                    // patterns, so either "ptBR" or "pt_BR" finds it.
                    final String liked = "(" + "in_mylist" + " = 1)";

                    String selection = "";

                    if (showLikedOnly) {
                        selection = liked;
                    }

                    if (!TextUtils.isEmpty(searchQuery)) {
                        // quotes are doubled so the query stays inside the SQL string literal
                        String escapedQuery = searchQuery.replace("'", "''");
                        selection = selection + (showLikedOnly ? " and " : "") +
                                "(" + "label"
                                + " like '%" + escapedQuery
                                + "%' or "
                                + "language"
                                + "||" + "country"
                                + " like '%" + escapedQuery
                                + "%' or " + "language"
                                + "||'_'||" + "country"
                                + "||'_'||" + "variant"
                                + "||'#'||" + "script"
                                + " like '%" + escapedQuery
                                + "%' )";
                    }

                    // In country sort on the full list, rows with an empty country are left out;
                    // the liked list keeps them. Example: full list, no query, mode 1 gives just
                    // "country <> ''".
                    if (1 == getSortMode() && !showLikedOnly) {
                        selection = selection + (!TextUtils.isEmpty(selection) ? " and " : "") +
                                "country" + " <> ''";
                    }

                    return new CursorLoader(MainActivity.this, LocaleContract.Locales.contentUri, localeColumns, selection, null, getSortOrder());
                }
            };
        }
    }

    /**
     * Mode 0 orders by language then country, mode 1 by country then language, mode 2 by last_time
     * with the newest first. Any other mode falls back to the mode 0 order.
     */
    private String getSortOrder() {
        String sortOrder = "language" + "," + "country" + " asc";
        int sortMode = getSortMode();
        if (1 == sortMode)
            sortOrder = "country" + "," + "language" + " asc";
        else if (2 == sortMode) {
            sortOrder = "last_time" + " desc";
        }
        return sortOrder;
    }

    private int getSortMode() {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt("sp_key_my_sort_mode", 0);
    }

    /**
     * With the permission held, the locale is applied at once. Otherwise a dialog offers only the
     * help-labelled button, and dismissing it changes nothing.
     */
    private void selectLocale(final Locale locale, final long id) {
        final boolean hasPermission = hasConfigPermission();
        if (hasPermission) {
            applyLocale(locale, id);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(android.R.string.dialog_alert_title)
                    .setMessage(R.string.al_dlg_msg_attention_app);

            builder.setNegativeButton(R.string.al_main_nav_sub_menu_help, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The button is labelled as help. It first tries the root grant, off the main
                    // thread as it can wait for seconds, and opens the help screen only if that
                    // attempt throws.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final boolean isGrantPermissionSuccess = tryGrantConfigPermission();
                            // applyLocale and openHelpActivity touch views and start activities,
                            // so the result is handed back to the main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isGrantPermissionSuccess) {
                                        applyLocale(locale, id);
                                    } else {
                                        openHelpActivity();
                                    }
                                }
                            });
                        }
                    }).start();
                }
            });

            builder.create().show();
        }
    }

    /**
     * The result is true when getting the shell, queuing the pm grant command and waiting up to
     * 10000 ms all finish without throwing. Any throwable is printed and leaves the result false.
     */
    private boolean tryGrantConfigPermission() {
        boolean isSucc = false;
        try {
            Shell shell = RootTools.getShell(true);

            String cmd = "pm grant " + getPackageName() + " android.permission.CHANGE_CONFIGURATION";

            List<String> commands = new ArrayList<String>();
            commands.add(cmd);

            Command command = new Command(0, commands.toArray(new String[commands.size()]));
            shell.add(command);

            int waitTimeout = 10000;
            command.waitForFinish(waitTimeout);

            isSucc = true;
        } catch (Error | Exception e) {
            e.printStackTrace();
        }

        return isSucc;
    }

    /**
     * A runtime check of CHANGE_CONFIGURATION for this package, used before applying a locale.
     */
    private boolean hasConfigPermission() {
        return (ContextCompat
                .checkSelfPermission(this, "android.permission.CHANGE_CONFIGURATION")
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Hides the keyboard and closes search, then reaches ActivityManagerNative.getDefault by
     * reflection, reads its current Configuration, sets its locale fields and hands it back
     * through updateConfiguration. The header, last-used time, toast and search reset follow only
     * when all of that succeeds; any exception is just printed.
     */
    private void applyLocale(Locale locale, long id) {
        AppUtils.hideKeyboard(this, searchView.getWindowToken());
        closeSearchView();
        try {

            Class activityManagerNative = Class.forName("android.app.ActivityManagerNative");
            // getDefault is static, so the object passed to invoke is ignored.
            Object am = activityManagerNative.getMethod("getDefault").invoke(activityManagerNative);

            Object config = am.getClass().getMethod("getConfiguration").invoke(am);

            // set the locale to the new value
            config.getClass().getDeclaredField("locale").set(config, locale);

            // Both fields are written on the same Configuration before the single
            // updateConfiguration call applies them together.
            config.getClass().getDeclaredField("userSetLocale").setBoolean(config, true);

            am.getClass().getMethod("updateConfiguration", Configuration.class).invoke(am, config);

            showCurrentLocale(locale);

            // The stored time feeds sort mode 2, so the locale just applied moves to the top of
            // that order.
            updateLastUsed(id);

            showToast(R.string.al_toast_msg_change_lang_success);

            applySearchQuery("");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * id is the row's _id from column 0, captured when the row was bound.
     */
    private void updateLastUsed(long id) {
        ContentValues values = new ContentValues();
        values.put("last_time", System.currentTimeMillis());
        getContentResolver().update(ContentUris.withAppendedId(LocaleContract.Locales.contentUri, id), values, null, null);
    }

    /**
     * Lets the adapter pass a tapped row's locale and row id back to the activity, which decides
     * when and how to apply it.
     */
    public interface OnLocaleChosenListener {
        public void onLocaleChosen(Locale locale, final long id);
    }

    /**
     * Keeps its own cursor reference, which swapCursor replaces on each load; it reports zero rows
     * while that reference is null.
     */
    private class LocaleListAdapter extends RecyclerView.Adapter {
        private Cursor cursor;
        private OnLocaleChosenListener listener;
        /**
         * A single ContentValues is reused by every like click; it is cleared first so only
         * in_mylist is sent.
         */
        ContentValues updateValues = new ContentValues();

        public LocaleListAdapter(Cursor cursor, OnLocaleChosenListener listener) {
            this.cursor = cursor;
            this.listener = listener;
        }

        /**
         * Refreshes every row, since a new query result can differ in any position.
         */
        public void swapCursor(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return cursor == null ? 0 : cursor.getCount();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LocaleViewHolder(
                    LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.locale_sl_list_item, parent, false));
        }

        public class LocaleViewHolder extends RecyclerView.ViewHolder {
            private TextView titleText;
            private TextView subText;
            private TextView subCodeText;
            private CheckBox likeCheckBox;
            private ImageButton deleteButton;
            private RelativeLayout itemLayout;

            LocaleViewHolder(View itemView) {
                super(itemView);

                titleText = (TextView) itemView.findViewById(R.id.locale_item_textview_title);
                subText = (TextView) itemView.findViewById(R.id.locale_item_textview_sub);
                subCodeText = (TextView) itemView.findViewById(R.id.locale_item_textview_sub_code);
                likeCheckBox = (CheckBox) itemView.findViewById(R.id.locale_item_checkbox_like);
                deleteButton = (ImageButton) itemView.findViewById(R.id.locale_item_btn_delete);
                itemLayout = (RelativeLayout) itemView.findViewById(R.id.locale_item_parent);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            bindLocale((LocaleViewHolder) holder, position);
        }

        /**
         * Moves the cursor to the row, then reads columns by their index in localeColumns. Preset
         * rows are drawn in the primary colour and have no visible delete button, while user rows
         * use the accent colour. The sub text is hidden while a search is active.
         */
        public void bindLocale(final LocaleViewHolder holder, int position) {
            if (cursor == null) {
                return;
            }
            cursor.moveToPosition(position);


            holder.likeCheckBox.setChecked(cursor.getInt(5) == 1);
            // The id is copied into a final local because the shared cursor moves as other rows
            // bind; the listeners must use this row's id.
            final long id = cursor.getLong(0);
            holder.likeCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // By the time onClick runs, the checkbox has already toggled, so isChecked is
                    // the new state to store.
                    boolean isChecked = holder.likeCheckBox.isChecked();
                    holder.likeCheckBox.setChecked(isChecked);

                    updateValues.clear();
                    updateValues.put("in_mylist", isChecked ? 1 : 0);
                    getContentResolver().update(ContentUris.withAppendedId(LocaleContract.Locales.contentUri, id)
                            , updateValues, null, null);
                }
            });

            boolean isPresetItem = cursor.getInt(4) == 1;

            int locColorId = isPresetItem ? R.color.primary : R.color.accent;
            int textColor = ContextCompat.getColor(MainActivity.this, locColorId);


            // Column indexes 2, 3, 7 and 6 match the parameter order language, country, script,
            // variant.
            final Locale locale = AppUtils.createLocale(cursor.getString(2), cursor.getString(3), cursor.getString(7), cursor.getString(6));
            String label = cursor.getString(1);

            // Without a label, the title is the language named in its own locale; for example "fr"
            // gives "français".
            String title = locale.getDisplayLanguage(locale);
            if (!TextUtils.isEmpty(label)) {
                title = label;
            }
            holder.titleText.setTextColor(textColor);
            holder.titleText.setText(title);

            holder.subText.setTextColor(textColor);
            holder.subText.setText(locale.getDisplayName());

            holder.subCodeText.setTextColor(textColor);
            String localeCode = locale.toString();
            holder.subCodeText.setText(localeCode);

            // INVISIBLE rather than GONE keeps the button's space, so preset and user rows keep
            // the same layout.
            holder.deleteButton.setVisibility(isPresetItem ? View.INVISIBLE : View.VISIBLE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(android.R.string.dialog_alert_title)
                            .setMessage(R.string.al_dlg_msg_delete)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletes only after the user confirms; the list updates from
                                    // a later load.
                                    getContentResolver().delete(ContentUris.withAppendedId(LocaleContract.Locales.contentUri, id), null, null);
                                }
                            })
                            .create().show();
                }
            });
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onLocaleChosen(locale, id);
                }
            });

            if (TextUtils.isEmpty(searchQuery)) {
                holder.subText.setVisibility(View.VISIBLE);
            } else {
                holder.subText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs an action after the interstitial step reports it is done; used for the help screen and
     * locale selection.
     */
    interface AfterAdCallback {
        void onDone();
    }

}
