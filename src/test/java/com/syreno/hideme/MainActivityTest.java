/*
 * Robolectric tests that drive MainActivity through its launch, connect, error and navigation
 * paths. They check results through the connection dialog's text, the stored prefs, the activities
 * started and the VpnStatus state changes. Host.prepareDevice runs before each test and a state
 * recorder is registered; after each test the activity is paused. Asynchronous steps are awaited
 * with Host.idleUntil and a timeout rather than a single idle.
 */
package com.syreno.hideme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syreno.hideme.faq.FaqActivity;
import com.syreno.hideme.host.Host;
import com.syreno.hideme.pref.Prefs;
import com.syreno.hideme.share.ShareActivity;
import com.syreno.hideme.vip.GetVipActivity;
import com.syreno.hideme.vpn.VPNActivity;
import com.syreno.hideme.vpn.model.VPNServerClient;

import de.blinkt.openvpn.core.VpnStatus;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A thread-safe list, so states recorded from any thread can be read safely by the test
     * thread.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    /**
     * Keeps only the resource id of each state, which tests compare with R.string state ids.
     */
    private final VpnStatus.StateListener recorder = (s, m, resId, level) -> states.add(resId);
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
        VpnStatus.addStateListener(recorder);
    }

    @After
    public void tearDown() {
        VpnStatus.removeStateListener(recorder);
        // Pausing and then draining the main looper lets posted work finish before the next test
        // starts.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A value of 0 leaves nothing stored; any other value, including -1 or 999, is stored as the
     * default server together with a nonzero first-launch date.
     */
    private MainActivity start(int defaultServer) {
        if (defaultServer != 0) {
            Prefs.instance().putLong("FIRST_LAUNCH_DATE", 1);
            Prefs.instance().putInt("DEFAULT_SERVER_ID", defaultServer);
        }
        // setup runs create, start and resume, so the activity is visible when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static int freeServer(int i) throws Exception {
        // Fetches the server list synchronously and returns the id at index i; it throws if the
        // list is shorter than that.
        return VPNServerClient.getService().servers().execute().body().freeServers.get(i).id;
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" unless the latest dialog is a showing MaterialDialog with a custom view, so
        // polling before a dialog appears just fails the comparison.
        View v = d instanceof MaterialDialog && d.isShowing() ? ((MaterialDialog) d).getCustomView() : null;
        return v == null ? "" : ((TextView) ((ViewGroup) v).getChildAt(0)).getText().toString();
    }

    private static boolean connected() {
        // Waits up to 5000 ms for the dialog to show the connected text.
        return Host.idleUntil(() -> dialogText().equals(str(R.string.dialog_connected_text)), 5000);
    }

    @Test
    public void firstLaunchAsksOverlayThenConnectsFirstFreeServer() throws Exception {
        // Without overlay permission, launch first asks for it with request code 100; granting it
        // and returning RESULT_OK lets the app connect to the first free server and store its id.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity a = start(0);
        IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(100, ask.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertTrue(connected());
        assertEquals(freeServer(0), Prefs.instance().getInt("DEFAULT_SERVER_ID", -1));
    }

    @Test
    public void offlineHidesChooserAndTapRescans() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app see itself as offline at launch.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity a = start(0);
        assertEquals(View.GONE, a.chooseServerImageView.getVisibility());
        // The network is restored before the tap, so the rescan loads servers and the chooser
        // shows again.
        shadowOf(cm).setActiveNetworkInfo(online);
        a.connectImageView.performClick();
        assertTrue(connected());
        assertEquals(View.VISIBLE, a.chooseServerImageView.getVisibility());
    }

    @Test
    public void failedLoadHidesChooserAndNetworkErrorDialogRetries() throws Exception {
        // Stores a valid default server, so any failure comes only from the unreachable API.
        Prefs.instance().putInt("DEFAULT_SERVER_ID", freeServer(0));
        String api = System.getProperty("hideme.api.url");
        // Binding port 0 takes a free port; the socket closes at the end of the block, leaving
        // that port with no listener, so requests to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("hideme.api.url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        MainActivity a = start(0);
        // A failed server load hides the chooser.
        assertTrue(Host.idleUntil(() -> a.chooseServerImageView.getVisibility() == View.GONE, 5000));
        a.connectImageView.performClick();
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText()
                .toString().equals(str(R.string.alert_no_internet_title)), 5000));
        // The original URL is restored before Retry is pressed, so the retried load can succeed.
        System.setProperty("hideme.api.url", api);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(connected());
    }

    @Test
    public void serverErrorOnFirstLaunchHidesChooser() {
        // Points requests at a path below the base URL; the test expects the list request to fail
        // there.
        System.setProperty("hideme.api.url", System.getProperty("hideme.api.url") + "missing/");
        MainActivity a = start(0);
        assertTrue(Host.idleUntil(() -> a.chooseServerImageView.getVisibility() == View.GONE, 5000));
    }

    @Test
    public void tapDisconnectsAfterRecreationKeepsConnectedState() throws Exception {
        MainActivity a = start(freeServer(0));
        a.connectImageView.performClick();
        assertTrue(connected());
        // No line logged under that tag may match; (?s) lets . match newlines, so multi-line
        // messages are checked as a whole.
        assertTrue(ShadowLog.getLogsForTag("jailbreakTAG").stream()
                .noneMatch(l -> l.msg.matches("(?s).*(free-de|pw-de-1|CERTIFICATE).*")));
        controller.recreate();
        // Cleared after recreation, so only states caused by the next tap are recorded.
        states.clear();
        controller.get().connectImageView.performClick();
        // The tap on the recreated activity must disconnect and reach the no-process state, which
        // shows the connected state survived recreation.
        assertTrue(Host.idleUntil(() -> states.contains(de.blinkt.openvpn.R.string.state_noprocess), 5000));
    }

    @Test
    public void vpnErrorOnlyLoggedAndCountdownEndOffersChangeServer() {
        // The stored id 999 is one the app logs as an unknown server.
        MainActivity a = start(999);
        a.connectImageView.performClick();
        assertTrue(Host.idleUntil(() -> ShadowLog.getLogsForTag("jailbreakTAG").stream()
                .anyMatch(l -> l.msg.equals("unknown server 999")), 5000));
        // The dialog shows the countdown value, 25 or 24 depending on whether a tick has already
        // run.
        assertTrue(dialogText().matches("2[45]"));
        // The error is only logged; no VPN state change is reported.
        assertTrue(states.isEmpty());
        // Advancing 25 seconds ends the countdown, after which the dialog offers to change server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertTrue(dialogText().startsWith("Report & "));
    }

    @Test
    public void refusedVpnPermissionShowsRetryDialog() throws Exception {
        // A non-null prepare Intent means VPN permission is needed, which the app requests with
        // code 70.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        MainActivity a = start(freeServer(0));
        a.connectImageView.performClick();
        assertTrue(Host.idleUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null, 5000));
        IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(70, ask.requestCode);
        // Cleared before the canceled result is delivered, so the retry finds the permission
        // already granted.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(Host.idleUntil(() -> dialogText().equals(str(R.string.dialog_user_canceled_vpn_text)), 1000));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().performClick();
        // Tapping the dialog's body retries, and this time the connection succeeds.
        assertTrue(connected());
    }

    @Test
    public void autoConnectsStoredServerWhenSwitchOn() throws Exception {
        int stored = freeServer(1);
        // With the start-connect switch on, launching with a stored server connects without any
        // tap.
        Prefs.instance().putBoolean(str(R.string.start_connect_pref_key), true);
        start(stored);
        assertTrue(connected());
        // The condition is never true, so this just idles 300 ms, giving any late write to the
        // default id time to happen before the check.
        Host.idleUntil(() -> false, 300);
        assertEquals(stored, Prefs.instance().getInt("DEFAULT_SERVER_ID", -1));
    }

    @Test
    public void drawerOpensScreensAndBackAsksToExit() {
        // -1 is nonzero, so start stores it as the default server and sets a first-launch date.
        MainActivity a = start(-1);
        Menu menu = a.navigationView.getMenu();
        int[] items = {R.id.nav_vpn_servers, R.id.nav_get_vip, R.id.nav_share_app, R.id.nav_settings, R.id.nav_faq};
        Class<?>[] screens = {VPNActivity.class, GetVipActivity.class, ShareActivity.class, SettingsActivity.class, FaqActivity.class};
        // Each drawer item must start the screen at the same index in the two arrays.
        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        menu.performIdentifierAction(R.id.nav_facebook, 0);
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(str(R.string.facebook_page_link), browser.getDataString());
        // Feedback starts no activity.
        menu.performIdentifierAction(R.id.nav_feedback, 0);
        assertNull(shadowOf(a).getNextStartedActivity());
        // Back shows a confirm dialog; its positive button must finish the activity.
        a.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(a::isFinishing, 1000));
    }
}
