/*
 * Robolectric tests of the share-for-traffic flow. They cover ShareActivity's list of share
 * targets, the traffic credit each share adds to Prefs under a daily cap, the GetMoreUsageActivity
 * button that refuses once the cap is reached, and one SettingsActivity switch. Prefs written by
 * one share are read by the next within a test, so the order of calls in
 * sharesCreditUpToTheDailyCap matters.
 */
package com.syreno.hideme.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.syreno.hideme.R;
import com.syreno.hideme.SettingsActivity;
import com.syreno.hideme.host.Host;
import com.syreno.hideme.pref.Prefs;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * Day of year when the test object is built; the cap tests compare it with the CURRENT_DAY
     * pref.
     */
    private final int today = new DateTime().getDayOfYear();

    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
    }

    private static String titles(ShareActivity activity) {
        // Counts only children the RecyclerView has laid out, so rows off screen would be absent;
        // an empty list gives an empty string.
        RecyclerView list = activity.findViewById(R.id.options_recycler);
        String s = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            s += ((TextView) list.getChildAt(i).findViewById(R.id.share_title)).getText() + " ";
        }
        return s.trim();
    }

    /** Taps Bluetooth, returns from the chooser; gives the toast. */
    private static String shareByBluetooth() {
        ShareActivity activity = Robolectric.setupActivity(ShareActivity.class);
        RecyclerView list = activity.findViewById(R.id.options_recycler);
        // The last row is Bluetooth, as listsInstalledAppsThenBluetooth shows.
        list.getChildAt(list.getChildCount() - 1).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled result still makes the activity finish and toast, and the credit checked
        // after the first call is granted on this path.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void sharesCreditUpToTheDailyCap() {
        assertEquals("You got 100 MB more traffic", shareByBluetooth());
        assertEquals(today, Prefs.instance().getInt("CURRENT_DAY", -1));
        // The second share brings the day to 200 MB; the third is refused with the cap message and
        // the balance stays at 200.
        shareByBluetooth();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_more_traffic_notification),
                shareByBluetooth());
        assertEquals(200f, Prefs.instance().getFloat("TRAFFIC_BALANCE", 0), 0);

        // Moves CURRENT_DAY to another day so the cap restarts: day 40 becomes 41, and 365 or 366
        // become 1 or 2, so it never equals today.
        Prefs.instance().putInt("CURRENT_DAY", today % 365 + 1);
        assertEquals("You got 100 MB more traffic", shareByBluetooth());
        // The per-day counter restarts at this share's 100, not 300.
        assertEquals(100f, Prefs.instance().getFloat("TRAFFIC_INCREASE_PER_DAY", 0), 0);

        ShareActivity activity = Robolectric.setupActivity(ShareActivity.class);
        activity.findViewById(R.id.more).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // ends ButterKnife's debounce
        Intent send = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The balance is still 300 when the ACTION_SEND share starts, and rises to 400 once
        // RESULT_OK comes back.
        assertEquals(300f, Prefs.instance().getFloat("TRAFFIC_BALANCE", 0), 0);
        shadowOf(activity).receiveResult(send, Activity.RESULT_OK, null);
        assertEquals(400f, Prefs.instance().getFloat("TRAFFIC_BALANCE", 0), 0);
    }

    @Test
    public void listsInstalledAppsThenBluetooth() {
        // With no packages installed only Bluetooth is offered. After installing the two, Facebook
        // precedes WhatsApp even though WhatsApp was installed first, and Bluetooth stays last.
        assertEquals("Bluetooth", titles(Robolectric.setupActivity(ShareActivity.class)));
        for (String app : new String[] {"com.whatsapp", "com.facebook.katana"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        assertEquals("Facebook WhatsApp Bluetooth", titles(Robolectric.setupActivity(ShareActivity.class)));
    }

    @Test
    public void moreUsageOpensShareUnderTheCap() {
        GetMoreUsageActivity activity = Robolectric.setupActivity(GetMoreUsageActivity.class);
        activity.findViewById(R.id.share_action_button).performClick();
        // Lets the click's posted work run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShareActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Together these prefs put today's credit at 200, the cap the first test reaches, so the
        // button now shows the snackbar instead of starting ShareActivity.
        Prefs.instance().putFloat("TRAFFIC_INCREASE_PER_DAY", 200);
        Prefs.instance().putInt("CURRENT_DAY", today);
        activity.findViewById(R.id.share_action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.no_more_traffic_notification), snackbar.getText().toString());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsSwitchSetsMainActivityKey() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        String key = activity.getString(R.string.start_connect_pref_key);
        // Each click flips the stored boolean; the opposite defaults in the two reads show a value
        // was actually written each time.
        activity.findViewById(R.id.start_connect_switch).performClick();
        assertTrue(Prefs.instance().getBoolean(key, false));
        activity.findViewById(R.id.start_connect_switch).performClick();
        assertFalse(Prefs.instance().getBoolean(key, true));
    }
}
