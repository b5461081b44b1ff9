/*
 * Builds the app's side menu. onCreateView inflates it, reads the stored config and account from
 * preferences, hides items the config leaves empty, and wires the rest to screens, share text or
 * external links. The hosting activity must then call setup with the DrawerLayout and toolbar;
 * setup stores the layout, creates the toggle that opens and closes the drawer from the toolbar,
 * and opens the drawer briefly on first use. Menu clicks use drawerLayout, so setup has to run
 * before any item is tapped. A boolean preference records that the drawer has been opened, which
 * turns off the first-use display.
 */
package br.com.renrabex.taxifonecliente.drawer;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.MenuReportActivity;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.service.PaymentService;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.StringUtils;

public class NavigationDrawerFragment extends Fragment  {
    
	@SuppressWarnings("unused")
	private static final String TAG = NavigationDrawerFragment.class.getSimpleName();

	public static final String IS_FROM_MENU_KEY = NavigationDrawerFragment.class.getName() + ".IS_FROM_MENU_KEY";

    /**
     * Shared preference tracking whether the user has already opened the drawer manually.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private DrawerLayout drawerLayout;
    private View fragmentContainerView;

    /**
     * Set when the fragment is recreated from saved state, so that setup skips the first-use
     * auto-open after a rotation or restore.
     */
    private boolean fromSavedInstanceState;
    /**
     * Loaded in onCreate and set to true when the drawer opens. While it is false and the fragment
     * is not restored, setup shows the drawer on its own.
     */
    private boolean userLearnedDrawer;

    /**
     * A badge on the scheduled-requests item. It is hidden when the view is created and updated by
     * showRequestsMarker each time the drawer opens.
     */
    private ImageView requestsMarkerImageView;

    private View rootView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to false, so a fresh install shows the drawer once.
        userLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            fromSavedInstanceState = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.navigation_drawer_fragment, container, false);

		ScrollView containerScrollView = rootView.findViewById(R.id.containerScrollView);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) containerScrollView.getLayoutParams();
		// Sets the scroll area to the full screen height in pixels, whatever its content. This
		// assumes the parent is a LinearLayout, otherwise the cast above fails.
		layoutParams.height = getResources().getDisplayMetrics().heightPixels;
		containerScrollView.setLayoutParams(layoutParams);

        requestsMarkerImageView = rootView.findViewById(R.id.requestsMarkerImageView);
        requestsMarkerImageView.setVisibility(GONE);

		// The config is used without a null check here and below, so a config object must already
		// be stored under this key before the menu is built.
		ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);
		final String urlMenu = config.getUrlMenu();

		if (!StringUtils.isNullOrEmpty(urlMenu)) {
            rootView.findViewById(R.id.headerRelativeLayout).setOnClickListener(view -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The URL is lowercased before parsing, so upper-case letters in the
                    // configured value are not kept.
                    intent.setData(Uri.parse(urlMenu.toLowerCase()));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e(LogUtil.getTag(NavigationDrawerFragment.class), "erro ao abrir url", e);
                }
            });
        }

        LoginResponse account = PreferencesUtils.getObject("account", LoginResponse.class);

        TextView emailTextView = rootView.findViewById(R.id.emailTextView);
        // Boolean.valueOf gives true only for the text "true" in any letter case, so any other
        // value of this resource hides the email.
        if (!Boolean.valueOf(getString(R.string.menu_show_user_email))) {
            emailTextView.setVisibility(GONE);
        }
        // The email text is set even when the view is hidden. With no stored account, the view
        // keeps its layout text.
        if (account != null) {
            emailTextView.setText(account.getEmail());
        }

        View espacadorView = rootView.findViewById(R.id.espacadorView);
        if (!getResources().getBoolean(R.bool.showSpacer)) {
        	espacadorView.setVisibility(GONE);
		}
        
        rootView.findViewById(R.id.meusDadosLayout).setOnClickListener(view -> {
            // Each item closes the drawer first and delays its action by 250 ms, so the close has
            // begun before the next screen opens.
            closeDrawer();
            drawerLayout.postDelayed(() -> new ApplicationNavigator(getActivity()).showSignupScreen(false, null), 250);
        });

        rootView.findViewById(R.id.enderecosFavoritosLayout).setOnClickListener(view -> {
            closeDrawer();
            drawerLayout.postDelayed(() -> new ApplicationNavigator(getActivity()).showFavoriteListScreen(), 250);
        });

        rootView.findViewById(R.id.historicoDePedidosLayout).setOnClickListener(view -> {
            closeDrawer();
			drawerLayout.postDelayed(() -> new ApplicationNavigator(getActivity()).showHistoryListScreen(false), 250);
        });

        // The scheduled-requests item gets a listener only when the config enables the agenda;
        // otherwise it is hidden. showRequestsMarker checks the same flag.
        if (config.showAgenda()) {
			rootView.findViewById(R.id.cancelarAgendamentosLayout).setOnClickListener(view -> {
                closeDrawer();
                drawerLayout.postDelayed(() -> new ApplicationNavigator(getActivity()).showHistoryListScreen(true), 250);
            });
        } else {
			rootView.findViewById(R.id.cancelarAgendamentosLayout).setVisibility(GONE);
		}

        //cartao de credito
		if (config.getBandeirasCCred().isEmpty() && StringUtils.isNullOrEmpty(config.getPaypalPlusProfile()) && !PaymentService.isCreditCardIpagTokenEnabled(config)) {
        	rootView.findViewById(R.id.cartoesDeCreditoLayout).setVisibility(GONE);
		} else {
			rootView.findViewById(R.id.cartoesDeCreditoLayout).setOnClickListener(view -> {
                closeDrawer();
                drawerLayout.postDelayed(() -> {
                    // When a PayPal Plus profile is configured, the tap opens its setup screen
                    // instead of the card list.
                    if (StringUtils.isNullOrEmpty(config.getPaypalPlusProfile())) {
                        new ApplicationNavigator(getActivity()).showCreditCardListScreen();
                    } else {
                        new ApplicationNavigator(getActivity()).showPaypalPlusSetupScreen();
                    }
                }, 250);
            });
		}

        if (!StringUtils.isNullOrEmpty(config.getPaypalUser())) {
            rootView.findViewById(R.id.paypalLayout).setOnClickListener(view -> {
                closeDrawer();
                drawerLayout.postDelayed(() -> new ApplicationNavigator(getActivity()).showPaypalManageScreen(), 250);
            });
        } else {
            rootView.findViewById(R.id.paypalLayout).setVisibility(GONE);
        }

		if (StringUtils.isNullOrEmpty(config.getMenuReport())) {
			rootView.findViewById(R.id.menuReportLayout).setVisibility(GONE);
		} else {
			TextView reportTextView = rootView.findViewById(R.id.menuReportTextView);
			reportTextView.setText(config.getMenuReport());

			rootView.findViewById(R.id.menuReportLayout).setOnClickListener(view -> {
				closeDrawer();
				drawerLayout.postDelayed(() -> startActivity(new Intent(getActivity(), MenuReportActivity.class)), 250);
			});
		}

		if (StringUtils.isNullOrEmpty(config.getParceiros())) {
			rootView.findViewById(R.id.partnersLayout).setVisibility(GONE);
		} else {
			rootView.findViewById(R.id.partnersLayout).setOnClickListener(view -> {
				closeDrawer();
				drawerLayout.postDelayed(() -> new ApplicationNavigator(getActivity()).showPartnersScreen(), 250);
			});
		}

		if (StringUtils.isNullOrEmpty(config.getShareApp())) {
			rootView.findViewById(R.id.shareLayout).setVisibility(GONE);
		} else {
			rootView.findViewById(R.id.shareLayout).setOnClickListener(view -> {
				closeDrawer();
				drawerLayout.postDelayed(() -> {
					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, config.getShareApp());
					startActivity(shareIntent);
				}, 250);
			});
		}
        
        rootView.findViewById(R.id.closeLayout).setOnClickListener(view -> {
            closeDrawer();
            // Finishes the host activity after the close delay.
            drawerLayout.postDelayed(() -> getActivity().finish(), 250);
        });

        //site da empresa do cliente
		if (StringUtils.isNullOrEmpty(config.getClientSite())) {
			rootView.findViewById(R.id.clientSiteTextView).setVisibility(GONE);
		} else {
			// Opens the configured site in a browser. The label set below is built from the app
			// name, not from the URL.
			rootView.findViewById(R.id.clientSiteTextView).setOnClickListener(v -> {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.getClientSite())));
			});

			TextView clientSiteTextView = rootView.findViewById(R.id.clientSiteTextView);
			clientSiteTextView.setText(getString(R.string.client_site, getString(R.string.app_name)));
		}

		try {
			PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			String version = pInfo.versionName;
			TextView versionTextView = rootView.findViewById(R.id.versionTextView);
			// The version format gets the version name and an empty second argument. A failed
			// package lookup only logs and leaves the label as it was.
			versionTextView.setText(String.format(getString(R.string.version), version, ""));
		} catch (Exception e) {
			Log.d(TAG, "erro inesperado", e);
		}
        rootView.findViewById(R.id.termsTextView).setOnClickListener(view -> {
			// Debug builds use one base URL and release builds another; the company code resource
			// is appended as the companyId value.
			String url = TaxifoneClientApplication.isDebuggable() ? "https://192.168.0.2:8443/portal/termos/exibir?companyId=" : "https://portal-host.example/portal/termos/exibir?companyId=";
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url + getResources().getString(R.string.company_code))));
        });

        //whatsapp
        if (!StringUtils.isNullOrEmpty(config.getWhatsappCell())) {
            rootView.findViewById(R.id.whatsAppTextView).setOnClickListener(view -> {
                // The configured number fills the phone parameter; the text and other parameters
                // stay empty.
                String url = String.format("https://api.whatsapp.com/send?phone=%s&text=&source=&data=", config.getWhatsappCell());
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            });
        } else {
            rootView.findViewById(R.id.whatsAppTextView).setVisibility(GONE);
        }

        return rootView;
    }
    
    public void setup(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // The drawer is the parent of the view with fragmentId, not that view itself. Every open,
        // close and state call in this class uses this parent.
        fragmentContainerView = (View) getActivity().findViewById(fragmentId).getParent();
        this.drawerLayout = drawerLayout;

        // ActionBarDrawerToggle ties together the the proper interactions between the navigation drawer and the action bar app icon.
        this.drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.myPrimaryDarkColor));
        actionBarDrawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can arrive after the fragment is detached, when getActivity
                // would return null, so the callback returns early.
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // apply writes the preference in the background; from then on the first-use
                // display is skipped on later launches.
                if (!userLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    userLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, userLearnedDrawer).apply();
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                showRequestsMarker();
            }
        };
        
        // With the built-in indicator off, the toolbar icon uses the listener below and the icon
        // set by setHomeAsUpIndicatorResource.
        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
        
        actionBarDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A drawer that is even partly visible gets closed; otherwise it is opened.
                if (drawerLayout.isDrawerVisible(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
            }
        });

        // Must come after the toggle is created, since the helper calls into
        // actionBarDrawerToggle.
        setHomeAsUpIndicatorResource(R.drawable.ic_menu);

        // The first-use hint opens the drawer and, if it is still open after 2000 ms, closes it
        // again.
        if (!userLearnedDrawer && !fromSavedInstanceState) {
            this.drawerLayout.openDrawer(fragmentContainerView);
            this.drawerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isDrawerOpen()) {
                        NavigationDrawerFragment.this.drawerLayout.closeDrawer(fragmentContainerView);
                    }
                }
            }, 2000);
        }

        // Defer code dependent on restoration of previous instance state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                actionBarDrawerToggle.syncState();
            }
        });

        // setDrawerListener replaces any single listener set earlier, so the toggle is what
        // receives drawer events through it.
        this.drawerLayout.setDrawerListener(actionBarDrawerToggle);
    }

    private void showRequestsMarker() {
		ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);
		if (config.showAgenda()) {
			// A missing or non-numeric count falls back to 0.
			int qtdePedidos = 0;
			try {
				qtdePedidos = Integer.parseInt(config.getQtdePedidosAgendados());
			} catch (Exception e) {
			}

			// For example, "1" shows the single badge, "4" shows the more-than-one badge, and "0",
			// "-2" or unparsable text hide it. With the agenda off, the badge keeps its current
			// state, which is hidden since onCreateView.
			if (qtdePedidos == 0) {
				requestsMarkerImageView.setVisibility(GONE);

			} else if (qtdePedidos == 1) {
				requestsMarkerImageView.setImageResource(R.drawable.ic_marcador_corridas_um);
				requestsMarkerImageView.setVisibility(VISIBLE);

			} else if (qtdePedidos > 1) {
				requestsMarkerImageView.setImageResource(R.drawable.ic_marcador_corridas_um_mais);
				requestsMarkerImageView.setVisibility(VISIBLE);

			} else {
				requestsMarkerImageView.setVisibility(GONE);
			}
		}
	}

    /**
     * Maps a count string to a menu icon. "0", negative numbers and non-numbers give the plain
     * icon, "1" gives the one icon, and "2" and up give the more-than-one icon.
     */
    private int getRequestsMarkerResource(String requestsQuantity) {
        int qtdePedidos = 0;
        try {
            qtdePedidos = Integer.parseInt(requestsQuantity);
        } catch (Exception e) {
        }

        if (qtdePedidos < 1) {
            return R.drawable.ic_menu;

        } else if (qtdePedidos == 1) {
            return R.drawable.ic_menu_um;

        } else {
            return R.drawable.ic_menu_um_mais;
        }
    }
    
    public void openDrawer() {
        drawerLayout.openDrawer(fragmentContainerView);
    }
    
    public void closeDrawer() {
        drawerLayout.closeDrawer(fragmentContainerView);
    }
    
    public boolean isDrawerOpen() {        
        // The null check lets this be called before setup without failing; in that case it reports
        // the drawer as closed.
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Requires setup to have run, since the toggle is created there.
        actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }
    
    public View getGoogleDrawer() {
        // Searches inside the drawer container, so the view must be a descendant of it.
        return fragmentContainerView.findViewById(R.id.googleDrawer);
    }
    
    public ActionBarDrawerToggle getActionBarDrawerToggle() {
        return this.actionBarDrawerToggle;
    }
    
    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public void setHomeAsUpIndicatorResource(int iconResource) {
        actionBarDrawerToggle.setHomeAsUpIndicator(iconResource);
    }
}
