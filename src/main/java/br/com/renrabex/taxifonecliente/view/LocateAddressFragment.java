/*
 * Hosts a two-tab screen for picking an address, with a map tab and a favorites tab. Each tab's
 * content is a child fragment managed by this fragment's child fragment manager.
 */
package br.com.renrabex.taxifonecliente.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;

public class LocateAddressFragment extends Fragment {
	private FragmentTabHost mTabHost;

	/**
	 * Inflates the layout and sets up the map and favorites tabs.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.locate_address_fragment,
				container, false);

		mTabHost = fragmentView
				.findViewById(android.R.id.tabhost);

		// setup must be called before any addTab call; tab contents are placed in the
		// realtabcontent container.
		mTabHost.setup(getActivity(), getChildFragmentManager(),
				R.id.realtabcontent);

		mTabHost.addTab(mTabHost.newTabSpec("map").setIndicator("Mapa"),
				MapFragment.class, null);

		// The favorites tab reuses the arguments built by newInstance, so the tab host creates the
		// list with the favorite type.
		mTabHost.addTab(
				mTabHost.newTabSpec("favorite").setIndicator("Favoritos"),
				UserAddressListFragment.class,
				UserAddressListFragment.newInstance(TaxifoneAddress.TYPE_FAVORITE).getArguments());

		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the tab host reference once its view is gone, so the view hierarchy is not kept
		// alive.
		mTabHost = null;
	}
}
