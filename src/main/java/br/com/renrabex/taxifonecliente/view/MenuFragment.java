/*
 * Builds the home menu inside HomeActivity, wiring each button to a screen or action. Profile
 * opens SignupActivity, while favorites, history, scheduled rides and credit cards replace the
 * fragment container and add to the back stack. The config saved in preferences decides whether
 * the scheduled-rides entry and the credit-card button appear, and onResume uses it to refresh the
 * scheduled-rides marker. Logout clears the stored password, opens LoginActivity and finishes the
 * home activity. The host activity is cast to HomeActivity, so it must be one.
 */
package br.com.renrabex.taxifonecliente.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.HomeActivity;
import br.com.renrabex.taxifonecliente.activity.LoginActivity;
import br.com.renrabex.taxifonecliente.activity.SignupActivity;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;

public class MenuFragment extends Fragment {
	/**
	 * Extra key set to true when SignupActivity is opened from this menu.
	 */
	public static final String IS_FROM_MENU_FRAGMENT_KEY = "isFromMenuFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.menu_fragment, container,
				false);
	}

	/**
	 * Sets up the action bar and the menu buttons, using the config stored
	 * in the preferences.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Kept final so the click listeners below can use the same HomeActivity reference.
		final HomeActivity activity = (HomeActivity) getActivity();
		activity.setActionBarTitle(getResources().getString(R.string.menu));

		activity.removeMenuButton();
		activity.setActionBarLeftButtonToGoHomeFromFragmentAction();

		// Buttons are looked up through the activity, so the menu layout must already be attached
		// when this runs.
		getActivity().findViewById(R.id.meusDadosButton)
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent signup = new Intent(getActivity(),
						SignupActivity.class);
				signup.putExtra(IS_FROM_MENU_FRAGMENT_KEY, true);
				getActivity().startActivity(signup);
			}
		});

		getActivity().findViewById(R.id.favoritosButton)
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((HomeActivity) getActivity())
				.setActionBarTitle(getResources().getString(
						R.string.favorites));
				getFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, UserAddressListFragment.newInstance(TaxifoneAddress.TYPE_FAVORITE), "favorites")
				.addToBackStack(null).commit();
			}
		});

		getActivity().findViewById(R.id.historicoButton)
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((HomeActivity) getActivity())
				.setActionBarTitle(getResources().getString(
						R.string.history));
				getFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, new HistoryListFragment(), "history")
				.addToBackStack(null).commit();
			}
		});
		// The config stored under "config" decides which optional menu entries are shown.
		ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);
		Button corridasAgendadasButton = getActivity().findViewById(R.id.corridasAgendadasButton);
		if (config.showAgenda()) {
			corridasAgendadasButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							activity.setActionBarTitle(getResources().getString(
									R.string.history));
							// The "cancelAgenda" flag is put on the activity's intent before the
							// agenda list is created.
							getActivity().getIntent().putExtra("cancelAgenda", true);
							getFragmentManager().beginTransaction()
									.replace(R.id.fragment_container, new AgendaListFragment(),
											"listAgenda").addToBackStack(null)
									.commit();
						}
					});
		}
		else {
			// The whole frame around the scheduled-rides button is hidden, not just the button.
			FrameLayout corridasAgendadasFrame = getActivity().findViewById(R.id.corridasAgendadasLayout);
			corridasAgendadasFrame.setVisibility(View.GONE);
		}

		Button creditCardButton = getActivity().findViewById(R.id.creditCardsButton);
		// With no credit card brands in the config, the card button is hidden and gets no
		// listener.
		if(config.getBandeirasCCred().isEmpty()) {
			creditCardButton.setVisibility(View.GONE);
		}
		else {
			creditCardButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((HomeActivity) getActivity()).setActionBarTitle(getResources().getString(
									R.string.credit_cards));
							getFragmentManager().beginTransaction()
									.replace(R.id.fragment_container, new CreditCardListFragment(),
											"creditCards").addToBackStack(null)
									.commit();
						}
					});
		}

		getActivity().findViewById(R.id.logoutButton)
		.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LoginRequest request = PreferencesUtils.getObject("account", LoginRequest.class);
				// Only the password is cleared; the other saved account data stays for the next
				// login.
				request.setPassword(null);
				PreferencesUtils.setObject("account", request);

				Intent login = new Intent(getActivity(), LoginActivity.class);

				activity.startActivity(login);
				// Finishing HomeActivity keeps Back on the login screen from returning to the
				// menu.
				activity.finish();
			}
		});

		activity.startTrackingConfig();

	}

	/**
	 * Maps a pending-ride count string to a menu icon. Text that does not parse counts as zero, so
	 * "abc" or "0" gives ic_menu, "1" gives ic_menu_um and "3" gives ic_menu_um_mais.
	 */
	private int getMarcadorCorridasResource(String qttPedido) {
		int qtt = 0;
		try
		{
			qtt = Integer.parseInt(qttPedido);
		}
		catch(Exception e)
		{ }
		if (qtt < 1) {
			return R.drawable.ic_menu;
		}
		else if (qtt == 1) {
			return R.drawable.ic_menu_um;
		}
		else
		{
			return R.drawable.ic_menu_um_mais;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The marker is refreshed on every resume, so it follows count changes saved while the
		// menu was hidden.
		ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);
		if (config.showAgenda()) {
			ImageView marcador = getActivity().findViewById(R.id.marcadorCorridasImageView);
			int qtt = 0;
			try
			{
				// A count that fails to parse leaves qtt at 0, which hides the marker.
				qtt = Integer.parseInt(config.getQtdePedidosAgendados());
			}
			catch(Exception e)
			{ }
			// Shown again after a resume that hid it.
			marcador.setVisibility(View.VISIBLE);
			// For example, "0" hides the marker, "1" shows the single-ride image and "5" shows the
			// more-than-one image.
			if (qtt == 0) {
				marcador.setVisibility(View.GONE);
			}
			else if (qtt == 1) {
				marcador.setImageResource(R.drawable.ic_marcador_corridas_um);
			}
			else
			{
				if (qtt > 1) {
					marcador.setImageResource(R.drawable.ic_marcador_corridas_um_mais);
				}
				else
				{
					// Reached only for negative counts, which also hide the marker.
					marcador.setVisibility(View.GONE);
				}
			}
		}
	}
}
