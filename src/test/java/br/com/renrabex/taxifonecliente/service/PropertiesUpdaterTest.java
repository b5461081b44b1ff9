/*
 * Checks that PropertiesUpdater, given a company code and an app version, fetches host settings
 * and writes them to the default shared preferences, and fetches nothing when the stored app
 * version already matches. The stub servers are started before each test.
 */
package br.com.renrabex.taxifonecliente.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PropertiesUpdaterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences the updater writes to, so the test can read back and pre-set
     * its keys.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void startStandIns() {
        StubServers.startAll();
    }

    @Test
    public void fetchesTheCompanysServerListOncePerAppVersion() {
        new PropertiesUpdater("0001", "3665", context).updateIfNeeded();

        // One fetch for company "0001" writes the host, port and app version keys.
        assertEquals("127.0.0.1", preferences.getString("taxifoneService.hosts", null));
        assertEquals("8887", preferences.getString("taxifoneService.hosts.port", null));
        assertEquals("3665", preferences.getString("taxifoneService.hosts.appVersion", null));

        // the same app version fetches nothing, even for a company that has no settings
        preferences.edit().putString("taxifoneService.hosts", "stored.example").commit();
        // A fetch for "9999" would throw, as the next test shows, so keeping "stored.example"
        // proves no fetch ran.
        new PropertiesUpdater("9999", "3665", context).updateIfNeeded();
        assertEquals("stored.example", preferences.getString("taxifoneService.hosts", null));
    }

    @Test
    public void aCompanyWithoutSettingsFailsAndSavesNothing() {
        try {
            // With no stored version, the fetch for "9999" throws a RuntimeException and leaves
            // the host key unset.
            new PropertiesUpdater("9999", "3665", context).updateIfNeeded();
            fail("fetched settings that the company does not have");
        } catch (RuntimeException expected) {
            assertFalse(preferences.contains("taxifoneService.hosts"));
        }
    }
}
