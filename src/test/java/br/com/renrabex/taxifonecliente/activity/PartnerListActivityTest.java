/*
 * Checks that the partner screen lists the partners of the chosen state. A config whose parceiros
 * element holds a JSON array is parsed from XML, stamped with the current date and saved, and the
 * app's current state is set to SP before the screen is built. The spinner starts on the current
 * state and shows that state's partner. Choosing position 0 empties the list and shows the no-item
 * text. An @After method pauses the screen so the config tracker stops.
 */
package br.com.renrabex.taxifonecliente.activity;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.simpleframework.xml.core.Persister;

import java.util.Date;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.model.Partner;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;

@RunWith(RobolectricTestRunner.class)
public class PartnerListActivityTest {

    /** The screen under test: paused at the end, so that its config tracker stops as on leaving it. */
    private ActivityController<? extends PartnerListActivity> screen;

    @After
    public void leaveTheScreen() {
        if (screen != null) {
            screen.pause();
        }
    }

    @Test
    public void partnersOfTheChosenStateAreListedAndAStateWithoutThemSaysSo() throws Exception {
        // The partner data is JSON text inside an XML element; one partner is in SP and the other
        // in MG, and the MG one has no telephone.
        ConfigResponse config = new Persister().read(ConfigResponse.class, "<response><status>1</status><parceiros>["
                + "{\"nome\": \"Táxi Bauru\", \"telefone\": \"14-5555-6666\", \"cidade\": \"Bauru\", \"estado\": \"SP\"},"
                + "{\"nome\": \"Táxi BH\", \"cidade\": \"Belo Horizonte\", \"estado\": \"MG\"}]</parceiros></response>", false);
        config.setLastUpdateDate(new Date());
        Preferences.setConfigResponse(config);

        // Set before the screen is built, since the spinner's first selection is taken from the
        // current state.
        TaxifoneClientApplication.setCurrentState("SP");

        screen = Robolectric.buildActivity(PartnerListActivity.class).setup();
        PartnerListActivity activity = screen.get();
        Spinner states = activity.findViewById(R.id.stateSpinner);
        ListView list = activity.findViewById(R.id.listView);
        TextView none = activity.findViewById(R.id.noItemFoundTextView);

        // the current state comes chosen; "select" first, then the state names in alphabetical order
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("São Paulo", states.getSelectedItem());
        // With these two partners the items are "select", then "Minas Gerais", then "São Paulo",
        // so Minas Gerais sits at position 1 ahead of São Paulo.
        assertEquals("Minas Gerais", states.getItemAtPosition(1));
        // Item 0 is the Bauru partner from SP; the MG partner is not at the head of the list.
        assertEquals("Táxi Bauru", ((Partner) list.getAdapter().getItem(0)).getName());
        assertEquals(View.GONE, none.getVisibility());

        // Position 0 is the "select" entry, which matches no partner's state.
        states.setSelection(0);
        // The spinner's selection callback is posted to the main looper, so the looper is idled
        // before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, none.getVisibility());
    }
}
