/*
 * Lists the user's scheduled rides. onActivityCreated sets the action bar and finds views in the
 * activity's layout, then asks the server for the agenda of the saved account. The reply fills a
 * ListView through AgendaItemAdapter; tapping a row stores its code in the activity intent and
 * swaps in AgendaDetailFragment on the back stack. The "cancelAgenda" intent flag decides whether
 * the cancel hint and its separator line appear.
 */
package br.com.renrabex.taxifonecliente.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.com.adavlissoftware.commons.utils.AppUtils;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.HomeActivity;
import br.com.renrabex.taxifonecliente.remote.model.AgendaItem;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiAgendaRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiAgendaResponse;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.view.adapter.AgendaItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class AgendaListFragment extends Fragment {

    private ListView listView;
    private TextView textDataLoading;
    private TextView textEmptyList;
    private TextView textCancel;
    private LinearLayout layout_line;

    private boolean flgCancel;

    /**
     * Replaced by each server reply; the click handler also reads it to map a row position to its
     * ride.
     */
    private List<AgendaItem> items;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.agenda_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setUpLayout();
        getData();
    }

    private void setUpLayout() {

        // The cast requires the host to be HomeActivity, whose action bar this screen sets.
        HomeActivity homeActivity = (HomeActivity)getActivity();

        homeActivity.setActionBarTitle(getResources().getString(R.string.scheduled_requests));
        homeActivity.setActionBarLeftButtonToGoBack();

        // Same flag AgendaDetailFragment reads to decide whether cancelling is offered.
        flgCancel = getActivity().getIntent().getBooleanExtra("cancelAgenda", false);
        textCancel = getActivity().findViewById(R.id.text_cancel);
        layout_line = getActivity().findViewById(R.id.layout_line);
        textEmptyList = getActivity().findViewById(R.id.emptyTextView);

        textEmptyList.setText(getResources().getString(R.string.request_no_one_open));

        textDataLoading = getActivity().findViewById(R.id.loadingTextView);
        textDataLoading.setText(getResources().getString(R.string.loading_data));

        listView = getActivity().findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps before the reply arrives are ignored, because items is still null then.
                if(position  >= 0 && items != null && items.size() >= position) {
                    AgendaItem item = items.get(position);
                    AgendaDetailFragment fragment = new AgendaDetailFragment();
                    // The ride code is put on the activity intent, so the detail screen reads it
                    // from there.
                    getActivity().getIntent().putExtra(AgendaDetailFragment.EXTRA_IN_RIDE_CODE, item.getCode());
                    FragmentManager fragmentManager = AgendaListFragment.this.getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // replace puts the detail screen in fragment_container, and addToBackStack
                    // lets back, including the one the detail screen calls after a cancel, return
                    // to this list.
                    transaction.replace(R.id.fragment_container, fragment, "agenda_list");
                    transaction.addToBackStack("agenda_list");
                    transaction.commit();
                }
            }
        });
    }

    private void getData() {

        // The loading text stays up until either callback hides it.
        textDataLoading.setVisibility(View.VISIBLE);

        TaxifoneServiceClientFactory.create().agenda(getRequest(), new OriginalServiceResultHandler() {
            @Override
            public void onSucess(Object response) {
                // The user left the screen before the answer came.
                if (getActivity() == null) {
                    return;
                }
                textDataLoading.setVisibility(View.GONE);
                TaxiAgendaResponse agendaResponse = (TaxiAgendaResponse) response;
                items = agendaResponse.getAgendaItems();
                // The cancel hint shows only when cancelling is enabled and at least one ride came
                // back.
                if(items != null && items.size() > 0 && flgCancel) {
                    textCancel.setVisibility(TextView.VISIBLE);
                    layout_line.setVisibility(LinearLayout.VISIBLE);
                } else {
                    textCancel.setVisibility(TextView.GONE);
                    layout_line.setVisibility(LinearLayout.GONE);
                }
                // The adapter is rebuilt from each reply; setEmptyView then shows the empty-list
                // text when there are no rows.
                AgendaItemAdapter adapter = new AgendaItemAdapter(getActivity(), R.layout.agenda_list_row, items);
                listView.setAdapter(adapter);
                listView.setEmptyView(textEmptyList);
            }

            @Override
            public void onFailure(String error) {
                // The user left the screen before the answer came.
                if (getActivity() == null) {
                    return;
                }
                // On failure no adapter is set, so the list stays as it was and a
                // service-unavailable toast is shown.
                textCancel.setVisibility(TextView.GONE);
                textDataLoading.setVisibility(View.GONE);
                AppUtils.showToastLong(getActivity(), AgendaListFragment.this.getActivity().getString(R.string.msg_service_unavailable));
            }
        });
    }

    /**
     * Builds the agenda query from the saved account, with a fixed version string.
     */
    private TaxiAgendaRequest getRequest() {
        LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);

        TaxiAgendaRequest query = new TaxiAgendaRequest();
        query.setVersion("201");
        query.setCompanyId(account.getCompanyid());
        query.setName(account.getName());
        query.setRe(account.getRe());
        query.setMobile(account.getMobile());

        return query;
    }

    /**
     * Returns two hand-built rides, one open and one cancelled, without calling the server.
     */
    private List<AgendaItem> getFakeList() {
        List<AgendaItem> list = new ArrayList<AgendaItem>();

        AgendaItem agendaItem = new AgendaItem();
        agendaItem.setStatus("ABERTA");
        agendaItem.setCode("12345");
        agendaItem.setAddress("Av. Exemplo, 120");
        agendaItem.setAddressNumber("120");
        agendaItem.setDistrict("Bairro Exemplo");
        agendaItem.setCity("S\u00e3o Paulo");
        agendaItem.setState("SP");
        list.add(agendaItem);

        agendaItem = new AgendaItem();
        agendaItem.setStatus("CANCELADA");
        agendaItem.setCode("12346");
        agendaItem.setAddress("Rua Modelo, 59");
        agendaItem.setAddressNumber("59");
        agendaItem.setDistrict("Vila Modelo");
        agendaItem.setCity("Guarulhos");
        agendaItem.setState("SP");
        list.add(agendaItem);

        return list;
    }
}
