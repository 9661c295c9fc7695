/*
 * Robolectric tests of GetVipActivity running against PlayBillingService. They cover plans fetched
 * from the store, the days-left display driven by VIP_EXPIRATION_DATE, refused and finished
 * purchases, the back-press dialog and the FAQ link. open() builds a fresh activity and waits
 * until the plan adapter appears after loading, so any pref or purchase a test sets must be in
 * place before open().
 */
package com.syreno.hideme.vip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.PlayBillingService;
import com.syreno.hideme.R;
import com.syreno.hideme.bill.IabHelper;
import com.syreno.hideme.bill.IabResult;
import com.syreno.hideme.bill.Purchase;
import com.syreno.hideme.faq.FaqActivity;
import com.syreno.hideme.host.Host;
import com.syreno.hideme.pref.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GetVipActivityTest {
    /**
     * One day is 86,400,000 ms; because it is a long, products such as 180 * DAY = 15,552,000,000
     * don't overflow int.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
    }

    private static GetVipActivity open() {
        GetVipActivity a = Robolectric.setupActivity(GetVipActivity.class);
        assertTrue(Host.idleUntil(() -> a.vipPlanRecycler.getAdapter() != null, 5000));
        // Its condition never holds, so the call only runs to its limit of 50, letting queued
        // layout happen so row() finds bound view holders.
        Host.idleUntil(() -> false, 50);
        return a;
    }

    private static View row(GetVipActivity a, int i) {
        // Throws NullPointerException when the row at i has not been laid out.
        return a.vipPlanRecycler.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String snackbar(GetVipActivity a) {
        return ((TextView) a.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void daysLeftShowOnlyForUnexpiredVip() {
        GetVipActivity a = open();
        assertEquals(View.GONE, a.vipDaysLeftCount.getVisibility());
        assertEquals(View.GONE, a.vipDaysLeftLabel.getVisibility());
        // Without VIP the advantage icon is the plain circle.
        assertEquals(R.drawable.ic_circle, shadowOf(a.iconVipAdvantage.getCompoundDrawables()[0]).getCreatedFromResId());

        // An expiry 1.5 days ahead shows as 2 days left, so the half day is not dropped.
        Prefs.instance().putLong("VIP_EXPIRATION_DATE", System.currentTimeMillis() + DAY + DAY / 2);
        a = open();
        assertEquals(View.VISIBLE, a.vipDaysLeftCount.getVisibility());
        assertEquals(View.VISIBLE, a.vipDaysLeftLabel.getVisibility());
        assertEquals("2", a.vipDaysLeftCount.getText().toString());
        assertEquals(R.drawable.checked, shadowOf(a.iconUnlimAdvantage.getCompoundDrawables()[0]).getCreatedFromResId());
    }

    @Test
    public void plansComeFromStoreInOrderAndUnverifiedPurchaseIsNotMarked() throws Exception {
        // Recorded before open() so getPurchases returns it with an empty signature; no row is
        // marked purchased, since such a purchase does not verify.
        PlayBillingService.recordPurchase("6_months_sub", System.currentTimeMillis());
        GetVipActivity a = open();
        RecyclerView list = a.vipPlanRecycler;
        assertEquals(View.GONE, a.progressBar.getVisibility());
        assertEquals(3, list.getAdapter().getItemCount());
        // Store order is the one-time product, then the two subscriptions, as PlayBillingService
        // lists them.
        String[] titles = {"VIP for 1 month", "VIP monthly", "VIP for 6 months"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) row(a, i).findViewById(R.id.vip_plan_title)).getText().toString());
            assertEquals(View.GONE, row(a, i).findViewById(R.id.vip_plan_purchased).getVisibility());
        }
    }

    @Test
    public void refusedPurchaseShowsErrorAndCloses() {
        GetVipActivity a = open();
        // Row 2 is VIP for 6 months. PlayBillingService.getBuyIntent refuses every purchase, which
        // must yield the error snackbar, finish the activity and leave no expiry.
        row(a, 2).performClick();
        Host.idleUntil(() -> false, 50);
        assertEquals(a.getString(R.string.purchase_error), snackbar(a));
        assertTrue(a.isFinishing());
        assertEquals(-1, Prefs.instance().getLong("VIP_EXPIRATION_DATE", -1));
    }

    @Test
    public void finishedPurchaseStoresExpiryPerProduct() throws Exception {
        GetVipActivity a = open();
        IabResult ok = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "ok");
        // Each case gives the product id, the days of VIP and the expected VIP_TYPE.
        Object[][] cases = {{"1_month", 30, 123}, {"1_month_sub", 30, 234}, {"6_months_sub", 180, 234}};
        for (Object[] c : cases) {
            long before = System.currentTimeMillis();
            a.onIabPurchaseFinished(ok, new Purchase("{\"productId\":\"" + c[0] + "\",\"purchaseTime\":" + before + "}"));
            // Subtracting the period must land between before and now; for 1_month that is 30 *
            // 86,400,000 = 2,592,000,000 ms. Since purchaseTime equals before, either the purchase
            // time or the moment of handling passes as the base.
            long expiry = Prefs.instance().getLong("VIP_EXPIRATION_DATE", -1) - (Integer) c[1] * DAY;
            assertTrue(c[0] + " expiry", expiry >= before && expiry <= System.currentTimeMillis());
            assertEquals(c[2], Prefs.instance().getInt("VIP_TYPE", -1));
        }
        // A product outside the known ones, with no purchaseTime, gives the unrecognized-item
        // snackbar.
        a.onIabPurchaseFinished(ok, new Purchase("{\"productId\":\"other\"}"));
        Host.idleUntil(() -> false, 50);
        assertEquals(a.getString(R.string.vip_unrecognized_item), snackbar(a));
    }

    @Test
    public void backDialogYesKeepsNoCloses() {
        GetVipActivity a = open();
        // Back press opens a MaterialDialog: its positive button keeps the activity open, and the
        // negative one closes it.
        a.onBackPressed();
        Host.idleUntil(() -> false, 50);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        Host.idleUntil(() -> false, 50);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void faqButtonOpensFaq() {
        GetVipActivity a = open();
        a.faq.performClick();
        // Runs the click's posted work before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FaqActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
