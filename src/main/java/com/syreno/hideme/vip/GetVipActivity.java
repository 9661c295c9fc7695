/*
 * Shows VIP status and the purchasable plans, and records a bought plan's expiry in preferences.
 * onCreate reads the stored expiry to set isVip and daysLeft for initUi, then starts billing
 * setup. Once setup succeeds, an inventory query returns prices and owned purchases to
 * onQueryInventoryFinished, which fills the plan list. A plan click starts a purchase or
 * subscription flow. The store result comes back through onActivityResult to
 * onIabPurchaseFinished, which stores the new expiry and type and closes the screen. All of these
 * share mHelper, which onDestroy releases.
 */
package com.syreno.hideme.vip;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.syreno.hideme.R;
import com.syreno.hideme.bill.IabHelper;
import com.syreno.hideme.bill.IabResult;
import com.syreno.hideme.bill.Inventory;
import com.syreno.hideme.bill.Purchase;
import com.syreno.hideme.bill.PurchaseIdentifierGenerator;
import com.syreno.hideme.bill.SkuDetails;
import com.syreno.hideme.faq.FaqActivity;
import com.syreno.hideme.pref.Prefs;

import java.util.ArrayList;
import java.util.List;

public class GetVipActivity extends AppCompatActivity implements GetVipPlanAdapter.GetVipItemListener,
        IabHelper.OnIabPurchaseFinishedListener, IabHelper.QueryInventoryFinishedListener {

    /**
     * These are longs, so products such as 30 days in milliseconds (2,592,000,000) do not overflow
     * int.
     */
    private static final long DAY_SECONDS = 24 * 3600;
    private static final long THOUSAND = 1000;
    private static final long DAYS_IN_MONTH = 30;
    /**
     * Six months is counted as 180 days, not as calendar months.
     */
    private static final long DAYS_IN_SIX_MONTHS = 6 * DAYS_IN_MONTH;

    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.icon_vip_advantage) TextView iconVipAdvantage;
    @BindView(R.id.icon_no_ad_advantage) TextView iconNoAdAdvantage;
    @BindView(R.id.icon_unlim_advantage) TextView iconUnlimAdvantage;
    @BindView(R.id.vip_days_left_label) TextView vipDaysLeftLabel;
    @BindView(R.id.vip_days_left_count) TextView vipDaysLeftCount;
    @BindView(R.id.price_progress_bar) ProgressBar progressBar;
    @BindView(R.id.vip_plan_recycler) RecyclerView vipPlanRecycler;
    @BindView(R.id.faq) ImageView faq;
    @BindView(R.id.coordinator) CoordinatorLayout coordinator;

    private static final int RC_REQUEST = 10001; // arbitrary code for request
    private IabHelper mHelper;
    /**
     * Set only in onCreate from the stored expiry and read by initUi. A purchase made here does
     * not refresh them, because the screen then closes.
     */
    private boolean isVip = false;
    private int daysLeft = 0;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_vip);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // -1 means no purchase is stored; it never exceeds the current time, so the user is then
        // not VIP.
        long expirationDate = Prefs.instance().getLong("VIP_EXPIRATION_DATE", -1);

        if (expirationDate > System.currentTimeMillis()) {
            isVip = true;
            // Integer division truncates to whole days, then one is added. Example: 36 hours left
            // is 129,600 s, which divided by 86,400 gives 1, plus 1 gives 2. Exactly one day left
            // also gives 2.
            daysLeft = (int) (((expirationDate - System.currentTimeMillis()) / THOUSAND) / DAY_SECONDS) + 1;
        }

        vipPlanRecycler.setLayoutManager(new LinearLayoutManager(this));
        vipPlanRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        String base64EncodedPublicKey = getString(R.string.app_key);
        // Created before initInventoryList runs, because setup, queries, purchase flows and
        // onActivityResult all use mHelper.
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        initInventoryList();
        initUi();
    }

    private void initInventoryList() {
        // Setup finishes asynchronously and the inventory is queried only on success. On failure
        // the progress bar stays visible, because onQueryInventoryFinished is never called.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    // Requests details for these three product ids along with owned items, and the
                    // result goes to onQueryInventoryFinished through this activity.
                    List<String> additionalSkuList = new ArrayList<>();
                    additionalSkuList.add("1_month");
                    additionalSkuList.add("1_month_sub");
                    additionalSkuList.add("6_months_sub");
                    mHelper.queryInventoryAsync(true, additionalSkuList, GetVipActivity.this);
                } else {
                    Toast.makeText(GetVipActivity.this, R.string.in_app_unrecognized_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
    private void initUi() {
        if (isVip) {
            iconVipAdvantage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checked, 0, 0, 0);
            iconNoAdAdvantage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checked, 0, 0, 0);
            iconUnlimAdvantage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checked, 0, 0, 0);
            if (daysLeft != 0) {
                vipDaysLeftCount.setText(String.valueOf(daysLeft));
                vipDaysLeftCount.setVisibility(View.VISIBLE);
                vipDaysLeftLabel.setVisibility(View.VISIBLE);
            }
        } else {
            iconVipAdvantage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_circle, 0, 0, 0);
            iconNoAdAdvantage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_circle, 0, 0, 0);
            iconUnlimAdvantage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_circle, 0, 0, 0);
            vipDaysLeftCount.setVisibility(View.GONE);
            vipDaysLeftLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back and the toolbar home button both show this dialog, and tapping outside cannot
        // dismiss it. The buy answer only closes the dialog, so the user stays here, while the no
        // answer finishes the activity.
        new MaterialDialog.Builder(this)
                .title(R.string.alert_vip_no_buy_title)
                .content(R.string.alert_vip_no_buy_message)
                .cancelable(false)
                .positiveText(R.string.yes_buy_action)
                .negativeText(R.string.no_action)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.cancel();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With mHelper set to null after dispose, onActivityResult skips it and passes results to
        // the superclass.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    @OnClick(R.id.faq)
    void openFaq() {
        Intent intent = new Intent(this, FaqActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
    public void onItemClick(VipPlan plan) {
        // The plan's type string picks a one-time purchase or a subscription flow, and both report
        // to onIabPurchaseFinished under RC_REQUEST. Any other type only shows an error.
        if (plan.type.equals("inapp")) {
            mHelper.launchPurchaseFlow(this, plan.productId, RC_REQUEST,
                    this, PurchaseIdentifierGenerator.nextPurchaseId());
        } else if (plan.type.equals("subs")) {
            mHelper.launchSubscriptionPurchaseFlow(this, plan.productId, RC_REQUEST,
                    this, PurchaseIdentifierGenerator.nextPurchaseId());
        } else {
            Snackbar.make(coordinator, R.string.vip_unrecognized_type_error, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        // On failure an error snackbar is shown, and the activity still finishes below.
        if (result.isFailure()) {
            Snackbar.make(coordinator, R.string.purchase_error, Snackbar.LENGTH_LONG).show();
        } else {
            long expirationDate;
            int type;
            // Expiry counts from now, not from any earlier expiry. Example: 1_month sets now +
            // 2,592,000,000 ms, and 6_months_sub sets now + 15,552,000,000 ms. The one-time month
            // and the subscriptions store different type codes.
            if (purchase.getSku().equals("1_month")) {
                expirationDate = System.currentTimeMillis() + (DAY_SECONDS * DAYS_IN_MONTH * THOUSAND);
                type = 123;
            } else if (purchase.getSku().equals("1_month_sub")) {
                expirationDate = System.currentTimeMillis() + (DAY_SECONDS * DAYS_IN_MONTH * THOUSAND);
                type = 234;
            } else if (purchase.getSku().equals("6_months_sub")) {
                expirationDate = System.currentTimeMillis() + (DAY_SECONDS * DAYS_IN_SIX_MONTHS * THOUSAND);
                type = 234;
            } else {
                // An unknown sku writes nothing to preferences and closes the screen.
                Snackbar.make(coordinator, R.string.vip_unrecognized_item, Snackbar.LENGTH_LONG).show();
                finish();
                return;
            }

            Prefs.instance().putLong("VIP_EXPIRATION_DATE", expirationDate);
            Prefs.instance().putInt("VIP_TYPE", type);
            initInventoryList();
        }

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The store's purchase result goes to IabHelper, which calls onIabPurchaseFinished.
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        // The spinner is hidden and the list shown even when the query failed; in that case the
        // list gets no adapter.
        progressBar.setVisibility(View.GONE);
        vipPlanRecycler.setVisibility(View.VISIBLE);
        if (!result.isFailure()) {
            Gson gson = new Gson();
            List<VipPlan> plans = new ArrayList<>();
            // Plans keep the order of VipUtils.SKU_ITEMS, and ids without store details are left
            // out.
            for (String productId : VipUtils.SKU_ITEMS) {
                SkuDetails skuDetails = inv.getSkuDetails(productId);
                if (skuDetails != null) {
                    // Gson maps the raw details JSON onto VipPlan by field name.
                    VipPlan plan = gson.fromJson(skuDetails.getJson(), VipPlan.class);
                    Purchase purchase = inv.getPurchase(productId);
                    if (purchase != null) {
                        // A plan is marked purchased only while its period, counted from the
                        // purchase time, has not passed: 30 days for the two monthly ids, 180 for
                        // 6_months_sub. Other ids are not marked here.
                        if (purchase.getSku().equals("1_month") ||
                                purchase.getSku().equals("1_month_sub")) {
                            long expiresTime = purchase.getPurchaseTime() + (DAYS_IN_MONTH * DAY_SECONDS * THOUSAND);
                            if (System.currentTimeMillis() < expiresTime) {
                                plan.isPurchased = true;
                            }
                        } else if (purchase.getSku().equals("6_months_sub")) {
                            long expiresTime = purchase.getPurchaseTime() + (DAYS_IN_SIX_MONTHS * DAY_SECONDS * THOUSAND);
                            if (System.currentTimeMillis() < expiresTime) {
                                plan.isPurchased = true;
                            }
                        }
                    }
                    plans.add(plan);
                }
            }
            GetVipPlanAdapter adapter = new GetVipPlanAdapter(this, plans);
            // The activity is the click listener, so a plan tap reaches onItemClick.
            adapter.setClickListener(this);
            vipPlanRecycler.setAdapter(adapter);
        }
    }
}
