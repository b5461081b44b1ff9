/*
 * Shows the user's ride history as a tappable list. It inflates a generic list layout and builds a
 * history request from the account saved in preferences. When the remote service answers, it fills
 * the ListView through an AgendaItemAdapter. The items field is shared by the response callback
 * and the row click listener, so taps that come before a response are ignored because items is
 * still null. Tapping a row opens AgendaDetailFragment for that ride, with the back stack
 * returning to the list.
 */
package br.com.renrabex.taxifonecliente.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import br.com.adavlissoftware.commons.utils.AppUtils;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.AgendaItem;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiAgendaRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiAgendaResponse;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.view.adapter.AgendaItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class HistoryListFragment extends Fragment {

	private ListView listView;
	private TextView textEmptyList;
	private TextView textDataLoading;

	/**
	 * Null until the history call succeeds, then holds the rows shown in the list, in adapter
	 * order.
	 */
	public List<AgendaItem> items;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.generic_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setUpLayout must run first, because getData uses textDataLoading and listView and would
		// fail if they were still null.
		setUpLayout();
		getData();
	}

	private void setUpLayout() {
		textEmptyList = getView().findViewById(R.id.emptyTextView);
		// The loading text and the list are looked up in the activity's view hierarchy, while the
		// empty text comes from this fragment's own view.
		textDataLoading = getActivity().findViewById(R.id.loadingTextView);
		listView = getActivity().findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// Guards against taps made before the response arrives and against negative
				// positions.
				if(position < 0 ||
						items == null ||
						items.size() < position) {
					return;
				}

				AgendaItem item = items.get(position);

				AgendaDetailFragment detailFragment = new AgendaDetailFragment();
				// The ride code goes to the detail screen through the hosting activity's intent
				// extras, not through fragment arguments.
				getActivity().getIntent().putExtra(AgendaDetailFragment.EXTRA_IN_RIDE_CODE, item.getCode());

				FragmentTransaction transaction = getActivity().getSupportFragmentManager()
						.beginTransaction();
				transaction.replace(R.id.fragment_container, detailFragment, "history_list");
				// Adding to the back stack makes Back restore this list instead of leaving the
				// screen.
				transaction.addToBackStack("history_list");

				transaction.commit();

			}
		});
	}

	private void getData() {
		textDataLoading.setVisibility(View.VISIBLE);

		TaxifoneServiceClientFactory.create().history(getRequest(), new OriginalServiceResultHandler() {

			@Override
			public void onSucess(Object object) {
				// The response can arrive after the fragment has been detached, when getActivity
				// returns null, so nothing is touched then.
				if(getActivity() == null) {
					return;
				}

				textDataLoading.setVisibility(View.GONE);

				TaxiAgendaResponse response = (TaxiAgendaResponse) object;

				items = response.getAgendaItems();
				AgendaItemAdapter adapter = new AgendaItemAdapter(getActivity(), R.layout.agenda_list_row, items);
				listView.setAdapter(adapter);
				// With an empty agenda list, the ListView shows the empty-list text in place of
				// rows.
				listView.setEmptyView(textEmptyList);
			}

			@Override
			public void onFailure(String failureReason) {
				if(getActivity() == null) {
					return;
				}

				textDataLoading.setVisibility(View.GONE);
				// On failure the loading text is hidden, the list is left unchanged and only a
				// long toast is shown.
				AppUtils.showToastLong(getActivity(), getActivity().getString(R.string.msg_service_unavailable));
			}
		});
	}

	private TaxiAgendaRequest getRequest() {
		// The account saved under the "account" key supplies the company, name, re and mobile
		// fields of the request.
		LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);

		TaxiAgendaRequest request = new TaxiAgendaRequest();
		request.setVersion("201");
		request.setCompanyId(account.getCompanyid());
		request.setName(account.getName());
		request.setRe(account.getRe());
		request.setMobile(account.getMobile());

		return request;
	}

	// Sample items for testing the list layout
	private List<AgendaItem> getFakeList() {
		List<AgendaItem> list = new ArrayList<AgendaItem>();

		AgendaItem item = new AgendaItem();
		item.setStatus("ABERTA");
		item.setCode("12345");
		item.setAddress("Av. do Rio Pequeno, 120");
		item.setAddressNumber("120");
		item.setDistrict("Rio Pequeno");
		item.setCity("São Paulo");
		item.setState("SP");

		list.add(item);

		item = new AgendaItem();
		item.setStatus("CANCELADA");
		item.setCode("12346");
		item.setAddress("Rua Pavini, 59");
		item.setAddressNumber("59");
		item.setDistrict("Jd Flor do Campo");
		item.setCity("Guarulhos");
		item.setState("SP");

		list.add(item);

		return list;
	}

}
