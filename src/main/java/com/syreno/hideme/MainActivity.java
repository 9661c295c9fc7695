/*
 * Drives a single-screen VPN client: it fetches a server list, asks a backend for OpenVPN
 * credentials and config for the chosen server, writes the config to a file, parses it into a
 * VpnProfile and hands that profile to the OpenVPN service. A ConnectionState field decides what a
 * tap on the connect image does, and VpnStatus callbacks in updateState move it to CONNECTED or
 * DISCONNECTED. Each connect attempt shows a modal with a 25-second countdown, and a change-server
 * dialog replaces it if the tunnel has not reported connected by the end. The activity binds to
 * OpenVPNService and registers as a state listener in onResume, undoes both in onPause, and shows
 * interstitial ads and logs steps to Firebase Analytics along the way.
 */
package com.syreno.hideme;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.syreno.hideme.faq.FaqActivity;
import com.syreno.hideme.pref.Prefs;
import com.syreno.hideme.share.ShareActivity;
import com.syreno.hideme.utils.AppSettings;
import com.syreno.hideme.utils.AppUtils;
import com.syreno.hideme.vip.GetVipActivity;
import com.syreno.hideme.vpn.VPNActivity;
import com.syreno.hideme.vpn.model.Server;
import com.syreno.hideme.vpn.model.ServerConfig;
import com.syreno.hideme.vpn.model.ServerResponse;
import com.syreno.hideme.vpn.model.VPNServerClient;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.CommonUtils;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.CustomerConfig;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.HttpException;

/**
 * Implements the drawer's item listener for the navigation menu and VpnStatus.StateListener so the
 * OpenVPN core can report tunnel state changes through updateState.
 */
public class MainActivity extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener, VpnStatus.StateListener {

	/**
	 * Bundle keys that onSaveInstanceState writes under; onCreate reads STATE back to restore the
	 * connection state.
	 */
	public static final String STATE = "STATE";
	public static final String CURRENT_TRAFFIC = "CURRENT_TRAFFIC";
	/**
	 * Tag attached to each config request in connect() so disconnect() can drop pending requests
	 * with queue.cancelAll(TAG); Log() writes to logcat under a different tag.
	 */
	public static final String TAG = "syreno";
	@BindView(R.id.drawer_layout)
	DrawerLayout drawer;
	@BindView(R.id.nav_view)
	NavigationView navigationView;
	@BindView(R.id.toolbar)
	Toolbar toolbar;
	@BindView(R.id.choose_server_country)
	ImageView chooseServerImageView;
	@BindView(R.id.connect_image_view)
	GifImageView connectImageView;
	/**
	 * Decides what startConnection does on a tap and whether initUi shows the server chooser; it
	 * is restored from the saved bundle or starts as DISCONNECTED.
	 */
	private ConnectionState connectionState;
	/**
	 * Only one countdown is kept: connect() cancels and replaces the previous one, and
	 * ForceCancelTimer cancels it and sets it to null.
	 */
	private CountDownTimer countDownTimer;
	private enum ConnectionState {
		CONNECTED, DISCONNECTED, SCAN, RETRY_SCAN, CONNECTING
	}

	private  boolean isTestDevice;
	/**
	 * The connecting dialog now on screen; connect() dismisses the previous one before storing the
	 * new one so only one stays open.
	 */
	private  MaterialDialog modalDialog;
	private  RequestQueue queue;
	/**
	 * Holds the username, password and config text parsed from the backend reply until
	 * onSelectVPNProfile copies the credentials into the profile.
	 */
	private  ServerConfig syreNo;
	private  Prefs prefs;
	private  int serverId;
	private  float currentSessionTraffic;
	private FirebaseAnalytics mFirebaseAnalytics;
	private GifDrawable startConnectAnimation;
	private GifDrawable stopConnectAnimation;
	private com.facebook.ads.InterstitialAd mInterstitialAdfb;
	private InterstitialAd mInterstitialAd,mInterstitialAd2;
	private FirebaseRemoteConfig mFirebaseRemoteConfig;
	private VpnProfile mSelectedProfile;
	private LayoutInflater inflater;
	private RelativeLayout connectedLayout;

	/**
	 * Set when the binding made in onResume connects and cleared when the service disconnects;
	 * disconnect() reaches the management interface through it.
	 */
	protected OpenVPNService mService=null;
	/**
	 * Set in onResume when the stored VIP expiry lies in the future, and nothing here sets it back
	 * to false. It selects paid servers over free ones and turns interstitials off.
	 */
	private boolean isUnlimitedVip = false;

	/**
	 * Receives the local binder from OpenVPNService and keeps a direct reference to the service
	 * object.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
			mService = binder.getService();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		init();
		// A recreated activity keeps its earlier state, so a rotation during SCAN or CONNECTING is
		// not treated as a fresh start.
		if (savedInstanceState != null) {
			ConnectionState connectionState = (ConnectionState) savedInstanceState
					.getSerializable(STATE);
			if (connectionState != null) {
				this.connectionState = connectionState;
			} else {
				this.connectionState = ConnectionState.DISCONNECTED;
			}
		} else {
			this.connectionState = ConnectionState.DISCONNECTED;
		}
		// Can Draw overlays pop up
		if (Build.VERSION.SDK_INT >= 23) {
			// Here startLogic is put off: the overlay settings screen opens, and onActivityResult
			// calls startLogic when the user comes back, whether or not permission was granted.
			if (!Settings.canDrawOverlays(this)) {
				checkPermission(); // Request permission if OS version is 6.0 or above and it has not been granted
			} else {
				startLogic();
			}
		} else {
			startLogic();
		}
	}

	/**
	 * Binds views and prepares the two connect GIFs, the drawer toggle, the Volley queue and the
	 * ad objects; it must run before startLogic, because every later step uses these fields.
	 */
	private void init() {
		ButterKnife.bind(this);
		prefs = Prefs.instance();
		try {
			startConnectAnimation = new GifDrawable(getResources(), R.drawable.connect_animation);
			stopConnectAnimation = new GifDrawable(getResources(), R.drawable.disconnect_animation);
			// Both GIFs start paused so nothing plays until connect() or disconnect() starts one.
			startConnectAnimation.stop();
			stopConnectAnimation.stop();
			connectImageView.setImageDrawable(startConnectAnimation);
			// When the connect animation ends it swaps in the still-paused disconnect GIF, and the
			// disconnect animation swaps back when it ends, so the image alternates between the
			// two.
			startConnectAnimation.addAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationCompleted(int loopNumber) {
					startConnectAnimation.stop();
					connectImageView.setImageDrawable(stopConnectAnimation);
				}
			});
			stopConnectAnimation.addAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationCompleted(int loopNumber) {
					stopConnectAnimation.stop();
					connectImageView.setImageDrawable(startConnectAnimation);
				}
			});
		} catch (IOException e) {
			// If the GIFs cannot be decoded a static icon is shown instead, and the animation
			// fields stay null.
			e.printStackTrace();
			connectImageView.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.connect));
		}
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		setSupportActionBar(toolbar);
		navigationView.setNavigationItemSelectedListener(this);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();
		// Asks the ad SDK whether this device is registered for test ads; connect() uses the flag
		// to choose its ad request.
		isTestDevice = new AdRequest.Builder().build().isTestDevice(this);
		MobileAds.initialize(this, getString(R.string.admob_interstitial));
		queue = Volley.newRequestQueue(this);
		syreNo = new ServerConfig();
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial));
		mInterstitialAd2 = new InterstitialAd(this);
		mInterstitialAd2.setAdUnitId(getString(R.string.admob_interstitial));
		mInterstitialAdfb = new com.facebook.ads.InterstitialAd(this, "YOUR_FB_PLACEMENT_ID");
	}

	/**
	 * Runs once the overlay check is settled: it may auto-connect, chooses between a fresh server
	 * scan and a plain server fetch, refreshes the UI and fetches remote config.
	 */
	private void startLogic() {
		// We don't have any active connection Connect to default
		if (connectionState == ConnectionState.DISCONNECTED) {
			// Auto-connect applies only when nothing is in progress and the start-connect
			// preference is on; a missing default server id of -1 makes connectVPN show a warning
			// instead.
			final String autoStartKey = getString(R.string.start_connect_pref_key);
			final boolean autoConnect = prefs.getBoolean(autoStartKey, false);
			if (autoConnect) {
				serverId = prefs.getInt("DEFAULT_SERVER_ID", -1);
				connectVPN(serverId);
			}
		}

		// FIRST_LAUNCH_DATE defaults to Long.MAX_VALUE, so on a first run the test fails, the
		// current time is stored and a scan picks a default server; later runs only fetch the
		// list. A restored SCAN or RETRY_SCAN state also forces a new scan and overwrites the
		// stored date.
		if (prefs.getLong("FIRST_LAUNCH_DATE", Long.MAX_VALUE) <= System.currentTimeMillis() && connectionState != ConnectionState.SCAN && connectionState != ConnectionState.RETRY_SCAN) {
			initServerInfo(false);
		} else {
			prefs.putLong("FIRST_LAUNCH_DATE", System.currentTimeMillis());
			startScan();
		}
		initUi();
		Log("Initiating");
		mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
				.build();
		mFirebaseRemoteConfig.setConfigSettings(configSettings);
		// A cache expiration of 0 asks for fresh values on every launch.
		long cacheExpiration = 0;
		mFirebaseRemoteConfig.fetch(cacheExpiration)
				.addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {
						// Only a successful fetch activates new values and checks again; the call
						// at the end of startLogic reads whatever values were already active.
						if (task.isSuccessful()) {
							Log("Fetch Succeeded");
							mFirebaseRemoteConfig.activateFetched();
							Log("Initiating remote config");
							Log("RemoteConfigLog:"+mFirebaseRemoteConfig
									.getString("force_update_app") +"'");
							checkUpdate();
						} else {
							Log("Fetch failed");
						}
					}
				});
		checkUpdate();
	}

	/**
	 * Opens the system overlay settings for this package; the result comes back in
	 * onActivityResult under PERMISSION_REQUEST_OVERLAY.
	 */
	public  void checkPermission(){
		Toast(getString(R.string.toast_permission));
		Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
		startActivityForResult(intent, AppSettings.PERMISSION_REQUEST_OVERLAY);
	}

	/**
	 * When the remote flag force_update_app equals "yes", shows a dialog that cannot be cancelled;
	 * its only button opens the store page and finishes the activity. Any exception is only
	 * logged.
	 */
	public void checkUpdate(){
		try {
			if (mFirebaseRemoteConfig
					.getString("force_update_app").equals("yes")) {
				new MaterialDialog.Builder(this)
						.title(R.string.alert_version_expired_title)
						.cancelable(false)
						.content(R.string.alert_version_expired_content)
						.positiveText(R.string.update)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull final DialogAction which) {
								Intent intent = AppUtils.openPlayStore(MainActivity.this, getPackageName());
								startActivity(intent);
								finish();
								Log("updating_app");
							}
						})
						.show();
			} else {
				Log("App is upto date");
			}
		}catch (Exception e){
			Log(e.getMessage());
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer; otherwise it asks before leaving.
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			try {
				View exitDialogLayout = View.inflate(MainActivity.this,
						R.layout.dialog_exit, null);
				new AlertDialog.Builder(MainActivity.this)
						.setView(exitDialogLayout)
						.setTitle("VPN will keep connected when you exit")
						.setPositiveButton(getString(R.string.alert_no_internet_exit),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										// finish ends only this activity; disconnect() is not
										// called here.
										finish();
										Log("user_exit_app");
									}
								}).setNegativeButton(getString(R.string.cancel_action),
						null).show();
			}catch (Exception e){
				Log("Adview is busy");
			}
		}
	}

	/**
	 * Every item, including nav_feedback, which does nothing, closes the drawer and is reported as
	 * handled by returning true.
	 */
	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();
		if (id == R.id.nav_feedback) {
		} else if (id == R.id.nav_facebook) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse(getString(R.string.facebook_page_link)));
			startActivity(browserIntent);
		} else if (id == R.id.nav_share_app) {
			Intent intent = new Intent(this, ShareActivity.class);
			startActivity(intent);
		} else if (id == R.id.nav_get_vip) {
			openGetVipPage();
		} else if (id == R.id.nav_settings) {
			final Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		} else if (id == R.id.nav_vpn_servers) {
			openChooseServer();
		} else if (id == R.id.nav_faq) {
			Intent intent = new Intent(this, FaqActivity.class);
			startActivity(intent);
		}
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	private void openGetVipPage() {
		startActivity(new Intent(this, GetVipActivity.class));
	}

	/**
	 * Tapping the country icon opens the server list; the choice comes back in onActivityResult
	 * under GET_SERVER_REQUEST_CODE.
	 */
	@OnClick(R.id.choose_server_country)
	void openChooseServer() {
		Intent intent = new Intent(this,VPNActivity.class);
		startActivityForResult(intent, AppSettings.GET_SERVER_REQUEST_CODE);
	}

	/**
	 * Only RETRY_SCAN hides the server chooser; every other state shows it.
	 */
	@SuppressWarnings("StatementWithEmptyBody")
	private void initUi() {
		// Update server chooser visibility
		switch (connectionState) {
			case CONNECTED:
				chooseServerImageView.setVisibility(View.VISIBLE);
				break;
			case DISCONNECTED:
				chooseServerImageView.setVisibility(View.VISIBLE);
				break;
			case CONNECTING:
				chooseServerImageView.setVisibility(View.VISIBLE);
				break;
			case SCAN:
				chooseServerImageView.setVisibility(View.VISIBLE);
				break;
			case RETRY_SCAN:
				chooseServerImageView.setVisibility(View.GONE);
				break;
		}
	}
	/**
	 * Dispatches results for the VPN consent request, the overlay settings screen, the server
	 * chooser and request 98; other codes go to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Code 70 is the VPN consent request from startVPN, which also calls this method
			// directly with RESULT_OK when consent was already given.
			case 70:
				if (resultCode == RESULT_OK) {
					try{
						// When no countdown exists, the start call throws and the catch still
						// launches the VPN thread, so the thread starts on both paths.
						if(countDownTimer != null) {
							countDownTimer.cancel();
						}
						countDownTimer.start();
						// OpenVPN is started on its own thread so the UI thread is not held up.
						new startOpenVpnThread().start();
					}catch (Exception e){
						new startOpenVpnThread().start();
					}

				}
				if (resultCode == RESULT_CANCELED) {
					Log("user_cancelled_vpn");
					try{
					// After consent is refused, a dialog offers a restart that calls connect() for
					// a new attempt; ForceCancelTimer then closes the connecting dialog and resets
					// to DISCONNECTED.
					connectedLayout = (RelativeLayout) inflater.inflate(R.layout.dialog_user_canceled_vpn, null);
					showInternestialAd(false);
						final MaterialDialog dialog = new MaterialDialog.Builder(this).title("")
								.cancelable(true).customView(connectedLayout, false).build();

						dialog.getWindow().setBackgroundDrawable(new
								ColorDrawable(android.graphics.Color.TRANSPARENT));
						dialog.show();
						RelativeLayout okConnected = connectedLayout.findViewById(R.id.main_layout);
						okConnected.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								connect();
								Log("user_restarted_vpn");
							}
						});
						Log("Vpn permission cancelled");
						ForceCancelTimer();
					}catch (Exception e){
						Log(e.getMessage());
					}
				}
				break;
			case 98:
				// Request 98 stores FIRST_LAUNCH as true on OK; other results go to the
				// superclass.
				if (resultCode == RESULT_OK) {
					prefs.putBoolean("FIRST_LAUNCH", true);
				} else {
					super.onActivityResult(requestCode, resultCode, data);
				}
				break;
			case AppSettings.PERMISSION_REQUEST_OVERLAY:
				// startLogic runs whatever the user chose; without the permission a toast warns
				// first.
				if (Build.VERSION.SDK_INT >= 23){
					if (!Settings.canDrawOverlays(this)) {
						Toast(getString(R.string.toast_permission_cant_work));
					}
				}
				startLogic();
				break;
			case AppSettings.GET_SERVER_REQUEST_CODE:
				if (resultCode == RESULT_OK) {
					// The chosen id is stored on syreNo, but connect() rereads serverId from the
					// DEFAULT_SERVER_ID preference, so the request URL uses the stored preference
					// value.
					serverId = data.getIntExtra("SERVER_ID", -1);
					syreNo.setServerId(serverId);
					connect();
				} else {
					super.onActivityResult(requestCode, resultCode, data);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}


	/**
	 * Tap handler for the connect image: CONNECTED disconnects, DISCONNECTED or CONNECTING starts
	 * a new attempt, RETRY_SCAN rescans, and SCAN does nothing. connectVPN also calls it after
	 * setting CONNECTING.
	 */
	@SuppressWarnings("StatementWithEmptyBody")
	@OnClick({R.id.connect_image_view})
	protected void startConnection() {
		switch (connectionState) {
			case CONNECTED:
				showDisconnectDialog();
				break;
			case DISCONNECTED:
			case CONNECTING:
				Log("Connecting");
				connect();
				break;
			case RETRY_SCAN:
				startScan();
				break;
		}
	}

	/**
	 * Disconnects at once with no confirmation; if anything throws, the user is asked to try
	 * again.
	 */
	private void showDisconnectDialog() {
		try {
			disconnect();
			Log("disconnected_modal_shown");
		} catch (Exception e) {
			Log("Adview is busy");
			Toast("Please try again");
		}
	}

	private void Toast(final String string) {
		Toast.makeText(this,string,Toast.LENGTH_LONG).show();

	}


	/**
	 * Plays the disconnect animation, cancels any pending config request, marks the state and the
	 * saved profile as disconnected, then stops the tunnel through the management interface when
	 * the service is bound.
	 */
	private void disconnect() {
		//Stop the animation
		connectImageView.setImageDrawable(stopConnectAnimation);
		// Rewinding the connect GIF makes the next connect animation start from its first frame.
		startConnectAnimation.seekToFrame(0);
		stopConnectAnimation.start();
		queue.cancelAll(TAG);
		connectionState = ConnectionState.DISCONNECTED;
		ProfileManager.setConntectedVpnProfileDisconnected(this);
		if (mService != null && mService.getManagement() != null)
			mService.getManagement().stopVPN(false);
	}

	/**
	 * Shown when the countdown runs out or authentication fails: ForceCancelTimer first tears down
	 * the attempt, then a dialog offers another server or, by remote config, another app's store
	 * page.
	 */
	private void change_server() {
		Log("people_clicked_on_changing_server");
		try{
			ForceCancelTimer();
			this.connectedLayout = (RelativeLayout) inflater.inflate(R.layout.dialog_changer_server, null);
			final MaterialDialog dialog = new MaterialDialog.Builder(this).title("")
					.cancelable(true).customView(connectedLayout, false).build();
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			dialog.show();
			RelativeLayout okConnected = connectedLayout.findViewById(R.id.main_layout);
			TextView t = connectedLayout.findViewById(R.id.connection_status);
			// With show_advertisement_change_server set to "no" the button opens the server list;
			// any other value is used as the store app id in the link below, and promo_app_name
			// supplies the label.
			if (mFirebaseRemoteConfig
					.getString("show_advertisement_change_server").equals("no")){
				t.setText("Report & Change Server");
			} else {
				t.setText("Report & Try "+ mFirebaseRemoteConfig
						.getString("promo_app_name"));
			}
			okConnected.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Toast("Report has been submitted please wait few hours so that we fix this problem for you");
					if (mFirebaseRemoteConfig
							.getString("show_advertisement_change_server").equals("no")){
						openChooseServer();
					}else{
						Intent exceptionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + mFirebaseRemoteConfig
								.getString("show_advertisement_change_server")));
						exceptionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(exceptionIntent);
					}
				}
			});
		}catch (Exception e){
			Toast("Please try again");
		}
	}

	/**
	 * Starts one connection attempt: plays the connect animation, shows a dialog that cannot be
	 * cancelled with a banner ad and a 25-second countdown, then requests credentials and config
	 * for the default server. The reply handler passes the config to onConnect, and updateState
	 * closes the dialog once connected.
	 */
	private void connect() {
		connectImageView.setImageDrawable(startConnectAnimation);
		startConnectAnimation.start();
		final View layout = inflater.inflate(R.layout.dialog_connect, null);
		final TextView countDownTextView = layout.findViewById(R.id.countdown);
		AdView mAdView = layout.findViewById(R.id.adView);
		final AdRequest adRequest;
		if (isTestDevice) {
			adRequest = new AdRequest.Builder()
					.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
					.build();
		} else {
			adRequest = new AdRequest.Builder().build();
		}
		mAdView.loadAd(adRequest);
		final MaterialDialog dialog = new MaterialDialog.Builder(this).title("")
				.cancelable(false)
				.customView(layout, false).build();
		if (modalDialog != null) {
			modalDialog.dismiss();
		}
		modalDialog = dialog;
		if(countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}

		// Ticks each second for 25 seconds, and onFinish gives up on the attempt through
		// change_server. The number shown is whole seconds left, so 14,600 ms left shows 14.
		countDownTimer = new CountDownTimer(25000, 1000) {

			public void onTick(long leftTimeInMilliseconds) {
				long seconds = leftTimeInMilliseconds / 1000;
				countDownTextView.setText(String.valueOf(seconds));
			}

			public void onFinish() {
				Log("user_c_n_connect_t_complete");
				change_server();
			}
		};

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		try{
			dialog.show();
		}catch (Exception e){
			Toast("Please try again");
		}


		countDownTimer.start();
		// The server id always comes from the DEFAULT_SERVER_ID preference, so a caller picks a
		// server by storing it there first, as connectVPN does.
		serverId = Prefs.instance().getInt("DEFAULT_SERVER_ID", -1);
		String cmdURL = AppSettings.apiUrl() + "api/v2/vpnc.php?desiredid=" + serverId;
		Bundle params = new Bundle();
		params.putInt("server_id", serverId);
		mFirebaseAnalytics.logEvent("connectioned_started", params);
		Log(cmdURL);
		// Request a string response from the provided URL.
		StringRequest stringReq = new StringRequest(Request.Method.GET, cmdURL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						// A reply that starts with the vpnerror string is only logged with that
						// prefix removed; no profile is built.
						if (result.startsWith(getString(R.string.vpnerror))) {
							Log(result.replaceAll(getString(R.string.vpnerror), ""));
						} else {
							// The body is split on "#" into prefixed segments, so
							// "VPNUser:abc#VPNPassword:xyz#VPNConfig:..." gives user abc and
							// password xyz. The config segment starts the connection as soon as it
							// is reached, so the user and password segments must come before it to
							// be in syreNo in time.
							String[] lines = result.split("#");
							for (int i = 0; i < lines.length; i++) {
								if (lines[i].startsWith("VPNUser:")) {
									String value = lines[i].replaceAll("VPNUser:", "");
									Log("Got VPN user");
									syreNo.setUserName(value);
								} else if (lines[i].startsWith("VPNPassword:")) {
									Log("Got VPN password");
									String value = lines[i];
									value = value.replaceAll("VPNPassword:", "");
									syreNo.setPassWord(value);
								} else if (lines[i].startsWith("VPNConfig:")) {
									String value = lines[i];
									value = value.replaceAll("VPNConfig:", "");
									// The config arrives with <br> as its line break; turning each
									// into CRLF restores the line-based OpenVPN config format.
									value = value.replaceAll("<br>","\r\n");
									syreNo.setConfig(value);
									onConnect(value);
								}
							}
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Any network or HTTP error offers a retry, which runs connect() again, or exit,
				// which finishes the activity; the countdown is not stopped here.
				Log("internet_not_available");
				try {
					new MaterialDialog.Builder(MainActivity.this)
							.title(R.string.alert_no_internet_title)
							.content(R.string.alert_no_internet_message)
							.cancelable(true)
							.positiveText(R.string.alert_no_internet_retry)
							.negativeText(R.string.alert_no_internet_exit)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull final DialogAction which) {
									connect();
								}
							})
							.onNegative(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull final DialogAction which) {
									finish();
								}
							}).show();
				} catch (Exception e) {
					Toast("Please try again");
				}

			}
		});
		// Volley's DefaultRetryPolicy: a 10 s first timeout and up to 10 retries, with a
		// multiplier of 1.0 that adds the current timeout to itself on each retry (10 s, 20 s, 40
		// s, ...), so retries can run far past the 25-second countdown.
		stringReq.setRetryPolicy(new DefaultRetryPolicy(
				10000,
				10,
				1.0f));
		// The tag lets disconnect() cancel this request.
		stringReq.setTag(TAG);
		queue.add(stringReq);


	}

	/**
	 * Stops the countdown, closes the connecting dialog and disconnects, in that order; an
	 * exception, such as a null dialog, skips the steps after it.
	 */
	@SuppressLint("ShowToast")
	private void ForceCancelTimer(){
		try{
			Log("Forcecanceling Timer");
			if (countDownTimer != null) countDownTimer.cancel();
			countDownTimer = null;
			modalDialog.dismiss();
			disconnect();
		}catch (Exception e){
			Toast.makeText(this,"Connection timeout",
					Toast.LENGTH_LONG);
		}

	}

	/**
	 * Writes the config text to the file the OpenVPN core reads, builds a profile from it, saves
	 * it and starts the tunnel; a write failure shows a toast and returns before any parsing.
	 */
	private void onConnect(String config) {
		try {
			String filePath = getFilesDir().getPath() + "/" + CustomerConfig.Config_File_Name;
			Log("using config from : "+filePath);
			// Create the directory if it doesn't exist
			File file = new File(filePath.substring(0, filePath.lastIndexOf("/")));
			// Creates the config file's parent folder when it is missing so the write below can
			// succeed.
			if (!file.exists()){
				file.mkdirs();
			}
			try (OutputStream output = new FileOutputStream(filePath)) {
				output.write(config.getBytes());
			}
		} catch (Exception e){
			Toast("Please try again");
			return;
		}

		// onSaveProfile must run before startVPN because it sets mSelectedProfile, which startVPN
		// and the launch thread read.
		VpnProfile vp = onSelectVPNProfile(); // check if VpnProfile is valid
		if (vp != null) {
			onSaveProfile(vp); // save Profile to VPN List
			startVPN(); // start the profile
		}
		else{
			Log("Vpn config is null!");
		}

	}

	/**
	 * Saves the selected profile and stops if checkProfile reports any problem, then asks
	 * VpnService.prepare for consent. A non-null intent means the system dialog must be shown with
	 * request code 70; null means consent already exists, so the code-70 success path runs at
	 * once.
	 */
	private void startVPN() {
		ProfileManager.getInstance(this).saveProfile(this, mSelectedProfile);
		if (mSelectedProfile.checkProfile(this) != R.string.no_error_found) {
			return;
		}
		Intent intent = VpnService.prepare(this);
		PreferenceManager.getDefaultSharedPreferences(this);
		if (intent != null) {
			VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_password,
					VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
			try {
				startActivityForResult(intent, 70);
			} catch (ActivityNotFoundException ane) {
				VpnStatus.logError(R.string.no_vpn_support_image);
				Toast("Please try again");
			}
		} else {
			onActivityResult(70, RESULT_OK, null);
		}
	}

	/**
	 * save Profile to VPN List
	 * @param vp, VpnProfile
	 */
	private void onSaveProfile(VpnProfile vp) {
		// setUniqueProfileName runs before the profile is added so its name does not clash with
		// one already in the list; the profile and the list are then persisted.
		ProfileManager vpl = ProfileManager.getInstance(this);
		CommonUtils.setUniqueProfileName(this, vpl, vp);
		vpl.addProfile(vp);
		vpl.saveProfile(this, vp);
		vpl.saveProfileList(this);
		mSelectedProfile = vp;
	}

	/**
	 * Parses the config file written by onConnect into a VpnProfile, embeds the certificate and
	 * key files it names, and fills in the credentials from syreNo. It returns null after an IO or
	 * parse error, and onConnect then starts nothing.
	 */
	private VpnProfile onSelectVPNProfile() {
		final String vpnProfilePath = getFilesDir().getPath() +
				"/" + CustomerConfig.Config_File_Name;
		ConfigParser cp;
		InputStreamReader isr;
		try {
			final File file = new File(vpnProfilePath);
			if (!file.exists())
				CommonUtils.showDialog(this, "Error", "The Config File does not exist.", R.drawable.icon_user);
			InputStream is = new FileInputStream(file);
			cp = new ConfigParser();
			isr = new InputStreamReader(is);
			cp.parseConfig(isr);
			isr.close();
			VpnProfile profile = cp.convertProfile();
			profile.mCaFilename = CommonUtils.embedFile(profile.mCaFilename);
			profile.mClientCertFilename = CommonUtils.embedFile(profile.mClientCertFilename);
			profile.mClientKeyFilename = CommonUtils.embedFile(profile.mClientKeyFilename);
			profile.mTLSAuthFilename = CommonUtils.embedFile(profile.mTLSAuthFilename);
			profile.mPKCS12Filename = CommonUtils.embedFile(profile.mPKCS12Filename, true);
			profile.mUsername = syreNo.getUserName();
			profile.mPassword = syreNo.getPassWord();
			return profile;
		} catch (IOException e) {
			Log("Couldn't set vpn config : "+ e.getMessage());
			Toast("Please try again");
		} catch (ConfigParser.ConfigParseError e) {
			Log("Couldn't set vpn config : "+ e.getMessage());
			Toast("Please try again");
		}
		return null;
	}

	/**
	 * VpnStatus calls this for each state change, perhaps off the UI thread, so all handling is
	 * posted with runOnUiThread. The string resource id names the state; exceptions, such as from
	 * views of a destroyed activity, are only logged.
	 */
	@Override
	public void updateState(String state, String logmessage, final int resid,
							final VpnStatus.ConnectionStatus level) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					switch (resid) {
						// Failed authentication is handled like an attempt whose countdown ran
						// out.
						case R.string.state_auth_failed:
							change_server();
							break;
						case R.string.state_connected:
							// The guard shows the connected dialog and logs the event only on the
							// first connected report; repeated reports skip it.
							if (connectionState != ConnectionState.CONNECTED) {
								Bundle params = new Bundle();
								params.putInt("server_id",serverId);
								mFirebaseAnalytics.logEvent("Connected", params);
								connectionState = ConnectionState.CONNECTED;
								connectImageView.setImageDrawable(stopConnectAnimation);
								connectedLayout = (RelativeLayout) inflater.inflate(R.layout.dialog_connected, null);
								final MaterialDialog dialog = new MaterialDialog.Builder(MainActivity.this).title("")
										.cancelable(true).customView(connectedLayout, false).build();
								dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
								dialog.show();
								RelativeLayout okConnected = connectedLayout.findViewById(R.id.main_layout);
								okConnected.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
							}
							// Every connected report stops the countdown and closes the connecting
							// dialog, so change_server is not triggered afterwards.
							try {
								countDownTimer.cancel();
								modalDialog.dismiss();
							} catch (Exception e) {
								Toast("Please try again");
							}
							break;
						// Any end-of-tunnel state marks the connection DISCONNECTED so the next
						// tap connects again.
						case R.string.state_disconnected:
						case R.string.state_exiting:
						case R.string.unknown_state:
							connectionState = ConnectionState.DISCONNECTED;
							break;
						case R.string.state_reconnecting:
							Bundle params = new Bundle();
							params.putInt("server_id",serverId);
							mFirebaseAnalytics.logEvent("reconnecting", params);
							break;
						case R.string.state_noprocess:
							connectionState = ConnectionState.DISCONNECTED;
							break;
					}
				} catch (Exception e) {
					Log("Activity is already dead");
				}

			}

		});

	}


	@Override
	public void onResume() {
		super.onResume();
		// An expiry of -1, meaning none stored, or any past time leaves isUnlimitedVip as it was.
		final long vipExpirationDate = prefs.getLong("VIP_EXPIRATION_DATE", -1);
		if (vipExpirationDate > System.currentTimeMillis()) {
			isUnlimitedVip = true;
		}
		// Listener registration and the service binding are undone in onPause.
		VpnStatus.addStateListener( this);
		Intent intent = new Intent(this, OpenVPNService.class);
		intent.setAction("de.blinkt.openvpn.START_SERVICE");
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Writes the message to logcat and also sends the same text as the name of a Firebase
	 * Analytics event with no parameters.
	 */
	public void Log(String data) {
		Log.v("jailbreakTAG",data);
		Bundle params = new Bundle();
		mFirebaseAnalytics.logEvent(data, params);
	}

	@Override
	protected void onPause() {
		unbindService(mConnection);
		VpnStatus.removeStateListener(this);
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(STATE, connectionState);
		outState.putFloat(CURRENT_TRAFFIC, currentSessionTraffic);
	}

	/**
	 * Without a network the state becomes RETRY_SCAN, which hides the chooser and makes the next
	 * tap rescan; with one it becomes SCAN and fetches servers with isFirstStart true, so the
	 * first server is picked and connected.
	 */
	private void startScan() {
		Log("Scanning");
		if (!isOnline()) {
			connectionState = ConnectionState.RETRY_SCAN;
		} else {
			connectionState = ConnectionState.SCAN;
			initServerInfo(true);
		}
		initUi();
	}

	public boolean isOnline() {
		final ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo ni = cm.getActiveNetworkInfo();
		// Counts as online only when an active network exists and is both available and connected.
		return ni != null && ni.isAvailable() && ni.isConnected();
	}

	/**
	 * Fetches the server list asynchronously with Retrofit, and only with isFirstStart true is the
	 * body used: the first paid or free server, by VIP status, becomes the default and is
	 * connected. Without isFirstStart a non-success response is ignored, and only transport
	 * failures reach onFailure.
	 */
	private void initServerInfo(final boolean isFirstStart) {
		final Call<ServerResponse> response = VPNServerClient.getService().servers();
		response.enqueue(new retrofit2.Callback<ServerResponse>() {
			@Override
			public void onResponse(final Call<ServerResponse> call, final retrofit2.Response<ServerResponse> response) {
				if (isFirstStart && !response.isSuccessful()) {
					onFailure(call, new HttpException(response));
					return;
				}
				if (isFirstStart) {
					final List<Server> servers;
					if (isUnlimitedVip) {
						servers = response.body().paidServers;
					} else {
						servers = response.body().freeServers;
					}
					// An empty list hides the chooser and leaves the state as it was.
					if (servers.size() > 0) {
						serverId = servers.get(0).id;
						final String countryCode = servers.get(0).countryCode;
						prefs.putInt("DEFAULT_SERVER_ID", serverId);
						prefs.putString("DEFAULT_SERVER_COUNTRY_CODE", countryCode);
						connectVPN(serverId);
					} else {
						chooseServerImageView.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onFailure(final Call<ServerResponse> call, final Throwable t) {
				// Failures reset to DISCONNECTED and hide the chooser again after initUi has shown
				// it.
				connectionState = ConnectionState.DISCONNECTED;
				initUi();
				chooseServerImageView.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mInterstitialAdfb != null) {
			mInterstitialAdfb.destroy();
		}
	}

	/**
	 * Ids below 1 are refused with a warning, such as -1 from a missing preference. A valid id is
	 * stored as the default, the state becomes CONNECTING, and startConnection then calls
	 * connect().
	 */
	private void connectVPN(int serverId) {
		if (serverId > 0) {
			prefs.putInt("DEFAULT_SERVER_ID", serverId);
			connectionState = ConnectionState.CONNECTING;
			Log("Trying to connect");
			startConnection();
		} else {
			Toast.makeText(this, R.string.incorrect_server_warning, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Does nothing for VIP users. Otherwise it shows a loaded Facebook interstitial, or else
	 * starts loading that one and falls back to the first, then the second AdMob interstitial,
	 * logging when none is ready. Both AdMob ads are then reloaded with listeners that refill each
	 * other; showAdOnLoaded shows an ad as soon as it loads, and any exception is dropped
	 * silently.
	 */
	private  void showInternestialAd(final boolean showAdOnLoaded) {
		try {
			if (!isUnlimitedVip ) {
				if (mInterstitialAdfb.isAdLoaded()) {
					mInterstitialAdfb.show();
				} else {
					mInterstitialAdfb.loadAd();
					if (mInterstitialAd.isLoaded()) {
						mInterstitialAd.show();

					} else if (mInterstitialAd2.isLoaded()) {
						mInterstitialAd2.show();
					}else {
						Bundle params = new Bundle();
						params.putString("location", "Interestial");
						mFirebaseAnalytics.logEvent("every_ad_failed_to_show", params);
					}
				}
				final AdRequest adRequest = new AdRequest.Builder().build();
				mInterstitialAd.loadAd(adRequest);
				mInterstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						// When one AdMob ad loads it starts loading the other, so the two slots
						// refill each other.
						if (!mInterstitialAd2.isLoaded()) {
							final AdRequest adRequest = new AdRequest.Builder().build();
							mInterstitialAd2.loadAd(adRequest);
							if (showAdOnLoaded) {
								mInterstitialAd.show();
							}
						}
					}

					@Override
					public void onAdFailedToLoad(final int errorCode) {
						Bundle params = new Bundle();
						params.putString("location", "Interestial");
						mFirebaseAnalytics.logEvent("ad_failed_to_load", params);
						if (!mInterstitialAd2.isLoaded()) {
							final AdRequest adRequest = new AdRequest.Builder().build();
							mInterstitialAd2.loadAd(adRequest);
						}
					}

					@Override
					public void onAdOpened() {
						// Opening an ad starts loading a replacement into the same slot.
						final AdRequest adRequest = new AdRequest.Builder().build();
						mInterstitialAd.loadAd(adRequest);
						Bundle params = new Bundle();
						params.putString("location", "Interestial");
						mFirebaseAnalytics.logEvent("ad_opened", params);
					}

					@Override
					public void onAdLeftApplication() {
					}

					@Override
					public void onAdClosed() {
						Bundle params = new Bundle();
						params.putString("location", "Interestial");
						mFirebaseAnalytics.logEvent("ad_closed", params);
					}
				});

				AdRequest adRequest2 = new AdRequest.Builder().build();
				mInterstitialAd2.loadAd(adRequest2);
				mInterstitialAd2.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						if (!mInterstitialAd.isLoaded()) {
							AdRequest adRequest = new AdRequest.Builder().build();
							if (showAdOnLoaded) {
								mInterstitialAd2.show();
							}
							mInterstitialAd.loadAd(adRequest);
						}
					}

					@Override
					public void onAdFailedToLoad(final int errorCode) {
						Bundle params = new Bundle();
						params.putString("location", "Interestial");
						mFirebaseAnalytics.logEvent("ad_failed_to_load", params);
						if (!mInterstitialAd.isLoaded()) {
							AdRequest adRequest = new AdRequest.Builder().build();
							mInterstitialAd.loadAd(adRequest);
						}
					}

					@Override
					public void onAdOpened() {
						AdRequest adRequest = new AdRequest.Builder().build();
						mInterstitialAd2.loadAd(adRequest);
						Bundle params = new Bundle();
						params.putString("location", "Interestial");
						mFirebaseAnalytics.logEvent("ad_opened", params);

					}

					@Override
					public void onAdLeftApplication() {
					}

					@Override
					public void onAdClosed() {
						Bundle params = new Bundle();
						params.putString("location", "Interestial");
						mFirebaseAnalytics.logEvent("ad_closed", params);
					}
				});


				mInterstitialAdfb.setAdListener(new InterstitialAdListener() {
					@Override
					public void onInterstitialDisplayed(Ad ad) {
						Bundle params = new Bundle();
						params.putString("location", "Interestial");
						mFirebaseAnalytics.logEvent("fb_interestial_displayed", params);
					}

					@Override
					public void onInterstitialDismissed(Ad ad) {
						// A dismissed Facebook ad is reloaded for the next call.
						mInterstitialAdfb.loadAd();
						Bundle params = new Bundle();
						params.putString("location", "Interestial");
						mFirebaseAnalytics.logEvent("fb_interestial_clicked", params);
					}

					@Override
					public void onError(Ad ad, AdError adError) {
						Bundle params = new Bundle();
						params.putString("location", "Interestial");
						mFirebaseAnalytics.logEvent("ad_failed_to_load", params);
					}

					@Override
					public void onAdLoaded(Ad ad) {
						Bundle params = new Bundle();
						params.putString("location", "Interestial");
						mFirebaseAnalytics.logEvent("fb_interestial_loaded", params);
						if (showAdOnLoaded) {
							mInterstitialAdfb.show();
						}
					}

					@Override
					public void onAdClicked(final Ad ad) {
					}

					@Override
					public void onLoggingImpression(final Ad ad) {
					}
				});
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Runs VPNLaunchHelper.startOpenVpn with mSelectedProfile off the UI thread, passing the base
	 * context rather than the activity.
	 */
	private class startOpenVpnThread extends Thread {
		@Override
		public void run() {
			VPNLaunchHelper.startOpenVpn(mSelectedProfile, getBaseContext());
		}

	}

}
