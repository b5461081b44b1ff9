/*
 * Shows the user's saved addresses in two swipeable tabs, favorites first and recent second.
 * onCreate sets the toolbar with an Up arrow, attaches a SectionsPagerAdapter to the ViewPager,
 * and links the TabLayout, which takes its tab labels from getPageTitle.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.view.UserAddressListFragment;

import com.google.android.material.tabs.TabLayout;

public class UserAddressListActivity extends ConfigTrackingActivity {

    private Toolbar toolbar;
    private SectionsPagerAdapter sectionsPagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_address_list_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(sectionsPagerAdapter);

        tabs = findViewById(R.id.tabStrip);
        tabs.setupWithViewPager(viewPager);
    }

    /**
     * Position 0 builds the favorites list and any other position builds the recent list; getCount
     * returns 2, so only positions 0 and 1 occur.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {

            // With this behavior only the page on screen is resumed, and the other fragment is
            // held no further than started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;

            switch (position) {

                case 0:
                    fragment = UserAddressListFragment.newInstance(TaxifoneAddress.TYPE_FAVORITE);
                    break;

                default:
                    fragment = UserAddressListFragment.newInstance(TaxifoneAddress.TYPE_RECENT);
                    break;
            }

            return fragment;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same mapping as getItem: 0 is favorites, anything else is recent.
            return (position == 0) ? getString(R.string.favorites) : getString(R.string.recent);
        }

        @Override
        public int getCount() {

            return 2;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The Up arrow closes the screen; other items go to the superclass.
            case android.R.id.home:

                finish();
                return true;

            default:

                return super.onOptionsItemSelected(item);
        }
    }
}
