/*
 * Robolectric tests that set remote-config defaults before MainActivity launches, then check two
 * behaviours those values control: a forced-update dialog, and what the change-server dialog opens
 * after an auth failure.
 */
package com.syreno.hideme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.syreno.hideme.host.Host;
import com.syreno.hideme.vpn.VPNActivity;

import de.blinkt.openvpn.core.VpnStatus;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    private ActivityController<MainActivity> c;

    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
    }

    @After
    public void tearDown() {
        c.pause();
    }

    private MainActivity launch(String... kv) {
        HashMap<String, Object> m = new HashMap<>();
        // Reads the arguments as key, value pairs in turn; an odd count throws
        // ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        FirebaseRemoteConfig.getInstance().setDefaults(m);
        c = Robolectric.buildActivity(MainActivity.class).setup();
        return c.get();
    }

    private static MaterialDialog updateDialog(MainActivity a) {
        String title = a.getString(R.string.alert_version_expired_title);
        // Selects the last shown MaterialDialog whose title is the expired-version text, or null;
        // reduce keeps the later item, so a relaunch's dialog wins over an earlier one.
        return (MaterialDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof MaterialDialog
                && title.contentEquals(((MaterialDialog) d).getTitleView().getText())).reduce((x, y) -> y).orElse(null);
    }

    @Test
    public void forceUpdateOnlyOnYes() {
        assertNull(updateDialog(launch("force_update_app", "no")));
        // The first activity is paused before the second launch with "yes".
        c.pause();
        MainActivity a = launch("force_update_app", "yes");
        MaterialDialog d = updateDialog(a);
        // The dialog shown for "yes" cannot be dismissed; its positive button opens a store page
        // for this package and finishes the activity.
        assertFalse(shadowOf(d).isCancelable());
        d.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().contains(a.getPackageName()));
        assertTrue(a.isFinishing());
    }

    // Auth failure: change-server dialog; returns what a tap on it starts.
    private static Intent changeServer(MainActivity a, String text) {
        // Reports an auth-failed state directly through VpnStatus, and the activity answers it
        // with the change-server dialog.
        VpnStatus.updateStateString("AUTH_FAILED", "", R.string.state_auth_failed,
                VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(text, ((TextView) d.findViewById(R.id.connection_status)).getText().toString());
        // Tapping the dialog body starts whatever the change-server setting leads to.
        d.findViewById(R.id.main_layout).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void changeServerNoOpensChooser() {
        // The value "no" keeps the plain label and opens the server chooser.
        Intent chooser = changeServer(launch("show_advertisement_change_server", "no"),
                "Report & Change Server");
        assertEquals(VPNActivity.class.getName(), chooser.getComponent().getClassName());
    }

    @Test
    public void changeServerOtherwiseOpensPromoApp() {
        // Any other value is treated as a package name: the label uses promo_app_name, and a tap
        // opens that package's store page.
        Intent store = changeServer(launch("show_advertisement_change_server", "com.example.promo",
                "promo_app_name", "Promo VPN"), "Report & Try Promo VPN");
        assertTrue(store.getDataString().endsWith("id=com.example.promo"));
    }
}
