/*
 * Builds a tabbed address picker whose tab set depends on the stored config: without a Foursquare
 * client id it offers search, favorites and optional points of interest, otherwise recent, search,
 * favorites, optional points of interest, airport and bus-terminal pages. Each page is a
 * PageProvider that pairs a tab icon with a fragment factory. SectionsPagerAdapter builds
 * fragments from those factories and records each live one by position. Selecting a tab looks up
 * that fragment and starts its initial search. On first start, a supplied base address moves the
 * screen to the search tab.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.fragment.AddressPlaceSearchFragment;
import br.com.renrabex.taxifonecliente.fragment.AddressSearchFragment;
import br.com.renrabex.taxifonecliente.fragment.PointOfInterestListFragment;
import br.com.renrabex.taxifonecliente.fragment.UserAddressSelectFragment;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.annimon.stream.function.Supplier;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class AddressSearchActivity extends AppCompatActivity {

    public static String EXTRA_IN_BASE_ADDRESS = "EXTRA_IN_BASE_ADDRESS";

    public static String EXTRA_IN_SECONDARY_ADDRESS = "EXTRA_IN_SECONDARY_ADDRESS";

    public static String EXTRA_IN_BASE_LATLNG = "EXTRA_IN_BASE_LATLNG";

    public static String EXTRA_IN_RECENT_ADDRESS_TO_EVICT = "EXTRA_IN_RECENT_ADDRESS_TO_EVICT";

    public static String EXTRA_IN_SHOW_TAB_RECENT = "EXTRA_IN_SHOW_TAB_RECENT";

    public static String EXTRA_OUT_ADDRESS = "EXTRA_OUT_ADDRESS";

    /**
     * Only a non-null base address and non-null coordinates are added, so the activity reads null
     * for an omitted one; the recent-tab flag is always written.
     */
    public static Intent intent(boolean showTabRecent, Address baseAddress, LatLng baseLatLng, Context context) {
        Intent intent = new Intent(context, AddressSearchActivity.class);
        intent.putExtra(EXTRA_IN_SHOW_TAB_RECENT, showTabRecent);
        if (baseAddress != null)
            intent.putExtra(EXTRA_IN_BASE_ADDRESS, baseAddress);

        if (baseLatLng != null)
            intent.putExtra(EXTRA_IN_BASE_LATLNG, baseLatLng);

        return intent;
    }

    /**
     * Holds the pager's fragments by position; onTabSelect reads it to reach the selected page.
     */
    private SectionsPagerAdapter sectionsPagerAdapter;

    private Toolbar toolbar;

    private Address baseAddress;
    private Address secondaryAddress;
    private LatLng baseLatLng;
    /**
     * Guards showFirstTab so the jump to the search tab happens once per activity instance rather
     * than on every onStart.
     */
    private boolean firstTabShown = false;
    private TabLayout tabLayout;
    /**
     * Built in onCreate before the adapter is set, since getCount and getItem read it; its order
     * is the tab order.
     */
    private List<PageProvider> pageProviders;
    private ConfigResponse config;
    /**
     * Position of the search tab: 1 after the recent-addresses tab of the Foursquare branch, 0
     * without a Foursquare client id, where the search tab comes first.
     */
    private int tabAddressPlaceSearchIndex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address_search_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        ViewPager viewPager = findViewById(R.id.viewPager);
        // Keeps up to five pages on each side alive; with at most six pages, every page stays
        // instantiated whichever one is selected, so registeredFragments keeps a fragment for
        // each.
        viewPager.setOffscreenPageLimit(5);
        tabLayout = findViewById(R.id.tabLayout);

        tabLayout.setupWithViewPager(viewPager);

        // Wraps the listener that moves the pager so that, after the page switch, the selected
        // page's fragment is told to run its initial search.
        TabLayout.OnTabSelectedListener tabSelectListener = new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                onTabSelect(tab);
            }
        };

        tabLayout.addOnTabSelectedListener(tabSelectListener);

        baseAddress = getIntent().getParcelableExtra(EXTRA_IN_BASE_ADDRESS);
        baseLatLng = getIntent().getParcelableExtra(EXTRA_IN_BASE_LATLNG);
        // Only the base address and coordinates are set by intent(); any of these three can be
        // null, and the fragment factories receive them as they are.
        secondaryAddress = getIntent().getParcelableExtra(EXTRA_IN_SECONDARY_ADDRESS);

        config = getConfig();

        pageProviders = new ArrayList<>();

        // Without a client id there are search, favorites and optional points of interest (2 or 3
        // tabs); with one there are recent, search, favorites, optional points of interest,
        // airport and bus terminal (5 or 6 tabs).
        if (StringUtils.isNullOrEmpty(config.getFoursquareClientId())) {
            tabAddressPlaceSearchIndex = 0;
            if (config.isAddressAutocomplete()) {
                pageProviders.add(new PageProvider(R.drawable.ic_search_48px,
                    () -> {
                        return AddressPlaceSearchFragment.newInstance(baseAddress, baseLatLng, null, false, true);
                    }));

            } else {
                pageProviders.add(new PageProvider(R.drawable.ic_search_48px,
                    () -> {
                        return AddressSearchFragment.newInstance(baseAddress, baseLatLng, null, false);
                    }));
            }

            pageProviders.add(new PageProvider(R.drawable.ic_favorite_48px,
                () -> {
                    return UserAddressSelectFragment.newInstance(1, null, null);
                }));

           if (!StringUtils.isNullOrEmpty(config.getPointsName())) {
                pageProviders.add(new PageProvider(R.drawable.ic_map_pin,
                        () -> {
                            return PointOfInterestListFragment.newInstance();
                        }));
           }

        } else {

            pageProviders.add(new PageProvider(R.drawable.ic_watch_later_48px,
                () -> {
                    return UserAddressSelectFragment.newInstance(2, baseAddress, secondaryAddress);
                }));

            if (config.isAddressAutocomplete()) {
                pageProviders.add(new PageProvider(R.drawable.ic_search_48px,
                    () -> {
                        // The last argument here depends on whether a base address was given,
                        // whereas the branch without a client id always passes true.
                        return AddressPlaceSearchFragment.newInstance(baseAddress, baseLatLng, null, false, baseAddress != null);
                    }));

            } else {
                pageProviders.add(new PageProvider(R.drawable.ic_search_48px,
                    () -> {
                        return AddressSearchFragment.newInstance(baseAddress, baseLatLng, null, false);
                    }));
            }

            pageProviders.add(new PageProvider(R.drawable.ic_favorite_48px,
                () -> {
                    return UserAddressSelectFragment.newInstance(1, null, null);
                }));

            if (!StringUtils.isNullOrEmpty(config.getPointsName())) {
                pageProviders.add(new PageProvider(R.drawable.ic_map_pin,
                        () -> {
                            return PointOfInterestListFragment.newInstance();
                        }));
            }

            pageProviders.add(new PageProvider(R.drawable.ic_local_airport_48px,
                () -> {

                    // A boolean resource picks one of two category filters for the airport query;
                    // both pages pass true as the last argument, unlike the main search page.
                    if (getResources().getBoolean(R.bool.foursquare_use_airport_terminal)) {
                        return AddressSearchFragment.newInstance(baseAddress, baseLatLng, "&categoryId=4bf58dd8d48988d1f0931735" + "&query=aeroporto", true);
                    } else {
                        return AddressSearchFragment.newInstance(baseAddress, baseLatLng, "&categoryId=4bf58dd8d48988d1ed931735" + "&query=aeroporto", true);
                    }
                }));

            pageProviders.add(new PageProvider(R.drawable.ic_directions_bus_48px,
                () -> {
                    return AddressSearchFragment.newInstance(baseAddress, baseLatLng, "&categoryId=4bf58dd8d48988d1fe931735" + "&query=terminal", true);
                }));
        }

        // Setting the adapter makes the linked TabLayout create one tab per page, so tabs exist
        // only after this call and the icon loop must follow it.
        viewPager.setAdapter(sectionsPagerAdapter);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // The tab count equals pageProviders.size() through getCount, so index i is always
            // within the list.
            tabLayout.getTabAt(i).setIcon(pageProviders.get(i).iconResId);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        showFirstTab();
    }

    private void showFirstTab() {

        if (!firstTabShown) {
            firstTabShown = true;

            // With a base address, the screen opens on the search tab instead of the first tab.
            if (baseAddress != null) {
                showAddressPlaceSearchTab();
            }
        }
    }

    /**
     * If the recent list comes back empty, the screen moves to the search tab so it does not open
     * on an empty list.
     */
    public void onDidSearchRecent(List<TaxifoneAddress> recentAddresses) {
        // recentAddresses must not be null, since isEmpty is called on it directly.
        if (recentAddresses.isEmpty()) {
            showAddressPlaceSearchTab();
        }
    }

    private void showAddressPlaceSearchTab() {
        // Selecting the tab fires the listener set in onCreate, which switches the page and starts
        // that fragment's initial search; if the tab is already selected, TabLayout reports a
        // reselection instead and onTabSelect does not run.
        tabLayout.getTabAt(tabAddressPlaceSearchIndex).select();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Filled in instantiateItem and cleared in destroyItem, so it holds only fragments
         * currently attached to the pager.
         */
        private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the fragment manager holds no fragment for
            // the position, so each factory runs once per page unless that fragment is discarded;
            // out-of-range positions yield null.
            return pageProviders.size() > position ? pageProviders.get(position).createFragment.get() : null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may return a fragment restored by the fragment manager instead of a new one
            // from getItem, so registering here covers both cases.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);

            return fragment;
        }

        @Override
        public int getCount() {
            return pageProviders.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            registeredFragments.remove(position);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }

    /**
     * Pairs a tab icon or title with a factory that runs only when the adapter needs the fragment.
     */
    private static class PageProvider {
        public String pageTitle;
        public Supplier<Fragment> createFragment;
        public Integer iconResId;

        public PageProvider(String pageTitle, Supplier<Fragment> createFragment) {
            this.pageTitle = pageTitle;
            this.createFragment = createFragment;
        }

        public PageProvider(Integer iconResId, Supplier<Fragment> createFragment) {
            this.iconResId = iconResId;
            this.createFragment = createFragment;
        }
    }

    private void onTabSelect(TabLayout.Tab tab) {

        // Returns null for a page that has not been instantiated; null fails both type checks
        // below, so that tab gets no initial search.
        Fragment fragment = sectionsPagerAdapter.getRegisteredFragment(tab.getPosition());

        if (fragment instanceof AddressPlaceSearchFragment) {
            AddressPlaceSearchFragment addressPlaceSearchFragment = (AddressPlaceSearchFragment) fragment;
            addressPlaceSearchFragment.doInitialSearch();

        } else if (fragment instanceof AddressSearchFragment) {
            AddressSearchFragment addressSearchFragment = (AddressSearchFragment) fragment;
            addressSearchFragment.doInitialSearch();
        }
    }

    /**
     * Loads the config from Preferences on first use and reuses the cached object afterwards;
     * onCreate assigns the result back to the same field.
     */
    private ConfigResponse getConfig() {
        if (config == null) {
            config = Preferences.getConfigResponse();
        }

        return config;
    }

    public Address getBaseAddress() {
        return baseAddress;
    }
}
