/*
 * Robolectric tests of VPNActivity's two-tab server picker, whose pages load servers through
 * VPNServerClient from the API at the hideme.api.url system property. page() creates the activity
 * on first use and returns a tab's fragment once loaded. tap() clicks a row the way a user would,
 * and assertReturned() checks what a pick leaves behind, so a test must call page() before the
 * other helpers touch the activity field. Tests cover picks on the free tab, a full server, VIP
 * access with and without an active VIP, refresh, a failing API and the up arrow.
 */
package com.syreno.hideme.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.syreno.hideme.R;
import com.syreno.hideme.host.Host;
import com.syreno.hideme.pref.Prefs;
import com.syreno.hideme.vip.GetVipActivity;
import com.syreno.hideme.vpn.model.Server;
import com.syreno.hideme.vpn.model.ServerResponse;
import com.syreno.hideme.vpn.model.VPNServerClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VPNActivityTest {
    /**
     * Null until page() or a test assigns it; the helpers share it for the rest of the test.
     */
    private VPNActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
    }

    private AbstractServerFragment page(int index) {
        if (activity == null) activity = Robolectric.setupActivity(VPNActivity.class);
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>; position 0
        // is the VIP tab and 1 the free tab.
        AbstractServerFragment f = (AbstractServerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
        // Waits, at most 5000, until rows exist and the refresh spinner has stopped.
        assertTrue(Host.idleUntil(() -> f.adapter.getItemCount() > 0 && !f.swipeRefreshLayout.isRefreshing(), 5000));
        return f;
    }

    /** Taps the first row whose load is full (or not full), as a user would. */
    private Server tap(AbstractServerFragment f, boolean full) {
        for (Server s : f.servers) {
            if ((s.load == 100) == full) {
                int i = f.servers.indexOf(s);
                // RecyclerView binds only rows near the screen, so the test scrolls to the row and
                // waits for layout before reading its view holder.
                f.serversRecycler.scrollToPosition(i);
                assertTrue(Host.idleUntil(() -> f.serversRecycler.findViewHolderForAdapterPosition(i) != null, 2000));
                f.serversRecycler.findViewHolderForAdapterPosition(i).itemView.performClick();
                return s;
            }
        }
        // Reached when no server has the wanted load, for example when the list holds no full
        // server.
        throw new AssertionError("no such row");
    }

    private void assertReturned(Server s) {
        assertEquals(s.id, Prefs.instance().getInt("DEFAULT_SERVER_ID", -1));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(s.id, shadowOf(activity).getResultIntent().getIntExtra("SERVER_ID", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tabsListServersFromApiAndRefreshReloads() throws Exception {
        // Fetched directly on this thread, to compare with what the pages show.
        ServerResponse api = VPNServerClient.getService().servers().execute().body();
        AbstractServerFragment vip = page(0), free = page(1);
        assertTrue(vip instanceof VipServerFragment);
        // Without VIP the pager starts on the free tab; with VIP it starts on tab 0, as
        // withVipVipPickStoresDefaultAndReturnsIt checks.
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals(api.paidServers.get(0).id, vip.servers.get(0).id);
        assertEquals(api.freeServers.size(), free.serversRecycler.getAdapter().getItemCount());
        assertEquals(api.freeServers.get(0).id, free.servers.get(0).id);
        // onRefresh swaps in a new adapter, so a changed reference shows the reload finished.
        ServerAdapter old = free.adapter;
        free.onRefresh();
        assertTrue(free.swipeRefreshLayout.isRefreshing());
        assertTrue(Host.idleUntil(() -> free.adapter != old && !free.swipeRefreshLayout.isRefreshing(), 5000));
        assertEquals(api.freeServers.size(), free.adapter.getItemCount());
    }

    @Test
    public void serverErrorStopsRefresh() {
        // Appending missing/ makes the request path one the API doesn't serve; the spinner must
        // still stop.
        System.setProperty("hideme.api.url", System.getProperty("hideme.api.url") + "missing/");
        activity = Robolectric.setupActivity(VPNActivity.class);
        AbstractServerFragment f = (AbstractServerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        assertTrue(Host.idleUntil(() -> !f.swipeRefreshLayout.isRefreshing(), 5000));
    }

    @Test
    public void freePickStoresDefaultAndReturnsIt() {
        assertReturned(tap(page(1), false));
    }

    @Test
    public void fullServerToasts() {
        tap(page(1), true);
        assertEquals(activity.getString(R.string.full_server_message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutVipVipPageShowsPanelAndPickOpensGetVip() {
        AbstractServerFragment vip = page(0);
        // Without VIP the access panel shows only on the VIP tab.
        assertEquals(View.VISIBLE, vip.accessVip.getVisibility());
        assertEquals(View.GONE, page(1).accessVip.getVisibility());
        // Picking a VIP server without VIP sends the user to GetVipActivity, closes this activity
        // and stores no default.
        tap(vip, false);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GetVipActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(-1, Prefs.instance().getInt("DEFAULT_SERVER_ID", -1));
    }

    @Test
    public void withVipVipPickStoresDefaultAndReturnsIt() {
        // An expiry one day ahead, 86,400,000 ms, makes VIP active.
        Prefs.instance().putLong("VIP_EXPIRATION_DATE", System.currentTimeMillis() + 86400000L);
        AbstractServerFragment vip = page(0);
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertEquals(View.GONE, vip.accessVip.getVisibility());
        assertReturned(tap(vip, false));
    }

    @Test
    public void upArrowGoesBack() {
        activity = Robolectric.setupActivity(VPNActivity.class);
        // Masks out the other display flags so only home-as-up is compared.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }
}
