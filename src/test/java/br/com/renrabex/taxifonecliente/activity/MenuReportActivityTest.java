/*
 * Checks that the report screen takes its action-bar title from the stored config. A config parsed
 * from XML is saved under the "config" key, then the activity is built through its whole lifecycle
 * and its title is compared.
 */
package br.com.renrabex.taxifonecliente.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;

@RunWith(RobolectricTestRunner.class)
public class MenuReportActivityTest {

    @Test
    public void reportScreenStandsUnderTheConfigsLabel() throws Exception {
        // The final false makes the Simple XML read non-strict, so elements that ConfigResponse
        // does not map do not fail the parse.
        PreferencesUtils.setObject("config", new Persister().read(ConfigResponse.class,
                "<response><status>1</status><menu_report>Relatório de corridas</menu_report></response>", false));

        MenuReportActivity activity = Robolectric.buildActivity(MenuReportActivity.class).setup().get();

        assertEquals("Relatório de corridas", activity.getSupportActionBar().getTitle().toString());
    }
}
