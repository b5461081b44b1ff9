package br.com.renrabex.taxifonecliente.view;

import androidx.fragment.app.Fragment;

/**
 * The call-taxi screen: shows the ride about to be asked for, opens the option screens, sends the
 * call and follows its answer. Reads its input from the activity's intent (see
 * CallTaxiActivity.show).
 */
public class CallTaxiFragment extends Fragment {

    public static final String EXTRA_REQUEST = "CallTaxiFragment.EXTRA_REQUEST";
    public static final String EXTRA_ADDRESS = "CallTaxiFragment.EXTRA_ADDRESS";
    public static final String EXTRA_DESTINATION = "CallTaxiFragment.EXTRA_DESTINATION";
    public static final String EXTRA_CONFIG = "CallTaxiFragment.EXTRA_CONFIG";
    public static final String EXTRA_CALL_TAXI_LINK_DATA = "CallTaxiFragment.EXTRA_CALL_TAXI_LINK_DATA";

    public void onBackPressed() {
    }
}
