/*
 * Shows the details of one scheduled ride and lets the user cancel it. The ride code and a cancel
 * flag come from the host activity's intent. onActivityCreated hides the content, wires the cancel
 * button, then starts a background task that fetches the ride by code; on success it fills the
 * views through showAgendaItem and reveals them. A confirmed cancel sends the saved account data
 * with the code, and on success lowers the locally stored count of scheduled rides before going
 * back. onDestroyView cancels the fetch so a late result is not drawn.
 */
package br.com.renrabex.taxifonecliente.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import br.com.adavlissoftware.commons.utils.AppUtils;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.AgendaItem;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.GenericRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiCancelRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiCancelResponse;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.text.NumberFormat;

public class AgendaDetailFragment extends Fragment {

    /**
     * The key is prefixed with this class's full name, keeping it apart from other extras;
     * AgendaListFragment puts the tapped ride's code under it before opening this screen.
     */
    public static final String EXTRA_IN_RIDE_CODE = AgendaDetailFragment.class.getName() + ".EXTRA_IN_RIDE_CODE";

    /**
     * Written by the background task on its worker thread, then read by showAgendaItem on the main
     * thread once onPostExecute runs.
     */
    private AgendaItem agendaItem;
    private String rideCode;

    private LinearLayout contentLinearLayout;
    private ProgressBar progressBar;
    private TextView codeTextView;
    private TextView taxiIdTextView;
    private TextView statusTextView;
    private TextView dateTextView;
    private TextView agendaTextView;
    private TextView addressTextView;
    private TextView cityTextView;
    private TextView stateTextView;
    private LinearLayout destinationLayout;
    private TextView destinationTextView;
    private LinearLayout priceLayout;
    private TextView priceTextView;
    private LinearLayout discountLayout;
    private TextView discountTextView;
    private LinearLayout finalPriceLayout;
    private TextView finalPriceTextView;
    private Button cancelButton;

    private LoginRequest loginRequest;
    /**
     * True only when the intent carries "cancelAgenda" set to true; when false the cancel button
     * is hidden.
     */
    private boolean flgCancel;
    /**
     * Kept so onDestroyView can cancel the load.
     */
    private AsyncTask<Void, Void, Void> showAgendaItemTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only views inside this fragment's layout are looked up here; the cancel button and
        // progress bar are found later, once the activity exists.
        View v = inflater.inflate(R.layout.agenda_detail_fragment, container, false);

        contentLinearLayout = v.findViewById(R.id.contentLinearLayout);
        codeTextView = v.findViewById(R.id.codeTextView);
        taxiIdTextView = v.findViewById(R.id.taxiIdTextView);
        statusTextView = v.findViewById(R.id.statusTextView);
        dateTextView = v.findViewById(R.id.dateTextView);
        agendaTextView = v.findViewById(R.id.agendaTextView);
        addressTextView = v.findViewById(R.id.addressTextView);
        cityTextView = v.findViewById(R.id.localityTextView);
        stateTextView = v.findViewById(R.id.stateTextView);
        destinationLayout = v.findViewById(R.id.destinationLayout);
        destinationTextView = v.findViewById(R.id.destinationEditText);
        priceLayout = v.findViewById(R.id.priceLayout);
        priceTextView = v.findViewById(R.id.priceTextView);
        discountLayout = v.findViewById(R.id.discountLayout);
        discountTextView = v.findViewById(R.id.discountTextView);
        finalPriceLayout = v.findViewById(R.id.finalPriceLayout);
        finalPriceTextView = v.findViewById(R.id.finalPriceTextView);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Stays hidden until the fetch succeeds; on failure only a toast appears and the content
        // never shows.
        contentLinearLayout.setVisibility(LinearLayout.GONE);

        // getExtras() is used without a null check, so the intent must carry extras or this
        // throws.
        rideCode = getActivity().getIntent().getExtras().getString(EXTRA_IN_RIDE_CODE);

        // The saved account supplies the company id, re and name sent with a cancel.
        loginRequest = PreferencesUtils.getObject("account",  LoginRequest.class);

        flgCancel = getActivity().getIntent().getBooleanExtra("cancelAgenda", false);
        // The button lives in the activity's view tree, not in this fragment's layout.
        cancelButton = getActivity().findViewById(R.id.btnCancel);

        if (!flgCancel) {
            cancelButton.setVisibility(Button.GONE);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.request_cancel_confirm);
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // The reply may come after the user has left the detail screen.
                            final Activity activity = getActivity();
                            // The request pairs the saved account fields with the ride code read
                            // from the intent.
                            TaxiCancelRequest cancelData = new TaxiCancelRequest();
                            cancelData.setCompanyId(loginRequest.getCompanyid());
                            cancelData.setRe(loginRequest.getRe());
                            cancelData.setName(loginRequest.getName());
                            cancelData.setCode(rideCode);
                            TaxifoneServiceClientFactory.create().cancel(cancelData, new OriginalServiceResultHandler() {
                                @Override
                                public void onSucess(Object response) {
                                    TaxiCancelResponse taxiCancelResponse = (TaxiCancelResponse)response;
                                    // Status "1" means the server accepted the cancel; any other
                                    // status shows the server's error text instead.
                                    if(taxiCancelResponse.getStatus().equals("1")) {
                                        // The code sent, known even before the details load.
                                        String msg = String.format(activity.getResources().getString(R.string.request_cancel_success),
                                                rideCode);
                                        AppUtils.showToastLong(activity, msg);
                                        ConfigResponse cfg = PreferencesUtils.getObject("config", ConfigResponse.class);
                                        // The saved config keeps the scheduled-ride count as a
                                        // string; it is lowered by one and floored at zero, so "2"
                                        // becomes "1" and "0" stays "0", then written back.
                                        Integer sch = cfg.getQtdePedidosAgendadosAsInt();
                                        if(sch >= 1)
                                            sch -= 1;
                                        else
                                            sch = 0;
                                        cfg.setQtdePedidosAgendados(sch.toString());
                                        PreferencesUtils.setObject("config", cfg);
                                        // Leaves the detail screen once the cancel succeeds, unless the user already has.
                                        if (isAdded())
                                            getActivity().onBackPressed();
                                    } else {
                                        AppUtils.showToastLong(activity, taxiCancelResponse.getError());
                                    }
                                }
                                @Override
                                public void onFailure(String msg) {
                                    // The failure text is placed into the localized error template
                                    // before it is shown.
                                    msg = String.format(activity.getResources().getString(R.string.request_cancel_error), msg);
                                    AppUtils.showToastLong(activity,msg);
                                }
                            });
                        }
                    });

                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();

            }
        });

        progressBar = getView().findViewById(R.id.loadingProgressBar);
        // Started only after every view is found, since its onPostExecute writes to them.
        showAgendaItemTask = new ShowAgendaItemAsynkTask().execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The screen is gone: its load must not show the ride on it.
        showAgendaItemTask.cancel(false);
    }

    /**
     * Copies the loaded ride into the views and hides optional rows that have no data. Price and
     * discount show only together: a discount above zero shows both rows, otherwise both are
     * hidden even if a price is known. For example, discount 0.0 with price 30.0 hides both;
     * discount 5.0 with price 30.0 shows both.
     */
    private void showAgendaItem() {
        codeTextView.setText(agendaItem.getCode());
        taxiIdTextView.setText(agendaItem.getTaxiId());
        statusTextView.setText(agendaItem.getStatus());
        dateTextView.setText(agendaItem.getDateFormated());
        if (agendaItem.getScheduleDate() != null) {
            agendaTextView.setText(agendaItem.getScheduleDateFormated());
        }
        else {
            // This row is found in the activity's view tree, unlike the other fields.
            View layout = getActivity().findViewById(R.id.agendaLinearLayout);
            layout.setVisibility(View.GONE);
        }

        addressTextView.setText(agendaItem.getAddress());
        cityTextView.setText(agendaItem.getCity());
        stateTextView.setText(agendaItem.getState());

        String destination = agendaItem.getDestination();
        if (!StringUtils.isNullOrEmpty(destination)) {
            destinationTextView.setText(destination);
        }
        else {
            destinationLayout.setVisibility(View.GONE);
        }

        // Amounts are formatted in the currency of the device's default locale.
        NumberFormat nf = NumberFormat.getCurrencyInstance();

        Double discount = agendaItem.getDiscount();
        if (discount != null && discount > 0) {
            discountTextView.setText(nf.format(discount));

            Double price = agendaItem.getPrice();
            if (price != null) {
                priceTextView.setText(nf.format(price));
            }
        }
        else {
            discountLayout.setVisibility(View.GONE);
            priceLayout.setVisibility(View.GONE);
        }

        Double finalPrice = agendaItem.getFinalPrice();
        // A final price of zero or less is treated as unknown and its row is hidden.
        if (finalPrice!= null && finalPrice > 0) {
            finalPriceTextView.setText(nf.format(finalPrice));
        }
        else {
            finalPriceLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the ride on a background thread through the blocking rideStatus call and records any
     * failure in its own fields for onPostExecute to read on the main thread.
     */
    class ShowAgendaItemAsynkTask extends AsyncTask<Void, Void, Void> {

        private String errorMessage;
        private boolean isSuccess = true;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                GenericRequest query = new GenericRequest();
                query.put("code", rideCode);

                // Any exception from the call is turned into a fixed error message instead of
                // crashing the task.
                agendaItem = TaxifoneServiceClientFactory.create().rideStatus(query);
            } catch (Exception e) {
                Log.e(LogUtil.getTag(AgendaDetailFragment.class), "erro ao obter dados de corrida", e);
                isSuccess = false;
                errorMessage = "Erro ao obter detalhes do pedido.";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Set by onDestroyView; a cancelled load leaves the views untouched.
            if (isCancelled()) {
                return;
            }

            if (isSuccess) {
                progressBar.setVisibility(View.GONE);
                showAgendaItem();

                contentLinearLayout.setVisibility(LinearLayout.VISIBLE);
            }
            else {
                // On failure the progress bar stays visible and the content stays hidden.
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
