/*
 * Offers a share button that opens ShareActivity so the user can earn extra traffic, unless
 * today's bonus is used up. shareApp reads the same preference keys that
 * ShareActivity.onActivityResult writes, so the two must agree on key names, the day rule and the
 * limit of 200.
 */
package com.syreno.hideme.share;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.syreno.hideme.R;
import com.syreno.hideme.pref.Prefs;

import org.joda.time.DateTime;

public class GetMoreUsageActivity extends AppCompatActivity {

    @BindView(R.id.coordinator) CoordinatorLayout coordinator;
    @BindView(R.id.share_action_button) Button shareButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_more_usage);
        ButterKnife.bind(this);
    }

    @OnClick(R.id.share_action_button)
    void shareApp() {
        // The daily bonus counts only for the day of year stored with it. A missing day (-1) or
        // any other day resets it to 0, so a stored 200 from yesterday reads as 0 today and
        // sharing is allowed again.
        Prefs prefs = Prefs.instance();
        float balance = prefs.getFloat("TRAFFIC_INCREASE_PER_DAY", 0);
        int saveDay = prefs.getInt("CURRENT_DAY", -1);
        int today = new DateTime(System.currentTimeMillis()).getDayOfYear();
        if (saveDay == -1 || saveDay != today) {
            balance = 0;
        }

        if (balance < 200) {
            startActivity(new Intent(this, ShareActivity.class));
        } else {
            Snackbar.make(coordinator, R.string.no_more_traffic_notification, Snackbar.LENGTH_LONG)
                    .show();
        }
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
}
