package br.com.renrabex.taxifonecliente.activity;

import androidx.fragment.app.FragmentTransaction;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.view.AgendaListFragment;
import br.com.renrabex.taxifonecliente.view.HistoryListFragment;

/**
 * Ride history, or with "cancelAgenda" the scheduled rides that may be cancelled. A home whose
 * first fragment is the list, since the agenda list is written for the home as its host; the
 * detail replaces the list in fragment_container and Back returns to it.
 */
public class HistoryListActivity extends HomeActivity {

    @Override
    protected boolean addFirstFragment(FragmentTransaction transaction) {
        if (getIntent().getBooleanExtra("cancelAgenda", false)) {
            transaction.add(R.id.fragment_container, new AgendaListFragment(), "listAgenda");
        } else {
            transaction.add(R.id.fragment_container, new HistoryListFragment(), "history");
        }
        return true;
    }
}
