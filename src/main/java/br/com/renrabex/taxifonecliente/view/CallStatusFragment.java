package br.com.renrabex.taxifonecliente.view;

import androidx.fragment.app.Fragment;

/**
 * The ride in progress: polls callStatus and shows the ride's state on the map.
 */
public class CallStatusFragment extends Fragment {
}
