/*
 * Lists ways to share the app and, when the started share activity returns, credits the user with
 * extra traffic up to a daily cap. The adapter fixes its option list at construction from the
 * installed apps, and each row click reaches onItemClick through OptionClickListener. onItemClick
 * or shareMore then starts a send intent with REQUEST_CODE. onActivityResult updates three
 * preference values, shows a toast and closes the screen, using the same daily rule as
 * GetMoreUsageActivity.shareApp.
 */
package com.syreno.hideme.share;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.syreno.hideme.R;
import com.syreno.hideme.pref.Prefs;
import com.syreno.hideme.utils.AppUtils;
import com.syreno.hideme.vip.DividerItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class ShareActivity extends AppCompatActivity implements OptionClickListener {

    /**
     * onActivityResult matches this request code to recognise a return from any share intent
     * started here.
     */
    private static final int REQUEST_CODE = 135;

    @BindView(R.id.more)
    TextView moreTextView;
    @BindView(R.id.options_recycler)
    RecyclerView optionsRecycler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        ButterKnife.bind(this);
        // The adapter gets this activity as its click listener, so row taps call onItemClick.
        optionsRecycler.setAdapter(new OptionsAdapter(this));
        optionsRecycler.setLayoutManager(new LinearLayoutManager(this));
        optionsRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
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

    @OnClick(R.id.more)
    void shareMore() {
        // Generic text share with no package and no chooser, so the system picks which apps can
        // take it. It uses the same request code, so it earns the same bonus.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                getString(R.string.share_text));
        sendIntent.setType("text/plain");

        startActivityForResult(sendIntent, REQUEST_CODE);
    }

    @Override
    public void onItemClick(Option item) {
        switch (item) {
            case WHATSAPP: {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
                share.setPackage("com.whatsapp");
                // The chooser wraps an intent limited to one package. The adapter only lists this
                // option when that package is installed.
                startActivityForResult(Intent.createChooser(share, getString(R.string.share_via)), REQUEST_CODE);
                break;
            }
            case FACEBOOK: {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_facebook_link));
                share.setPackage("com.facebook.katana");
                startActivityForResult(Intent.createChooser(share, getString(R.string.share_via)), REQUEST_CODE);
                break;
            }
            // Sends this app's own installed APK, whose path ApplicationInfo.sourceDir gives, as a
            // stream with a wildcard MIME type.
            case BLUETOOTH: {
                ApplicationInfo app = getApplicationContext().getApplicationInfo();
                String filePath = app.sourceDir;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("*/*");
                intent.setPackage("com.android.bluetooth");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                startActivityForResult(Intent.createChooser(intent, getString(R.string.share_via)), REQUEST_CODE);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Example of the daily cap: starting from 0 today, the first return gives 100 and the
        // second 200. A third is refused, because 200 is not below 200. Each grant also adds 100
        // to TRAFFIC_BALANCE.
        if (requestCode == REQUEST_CODE) {
            Prefs prefs = Prefs.instance();
            float balance = prefs.getFloat("TRAFFIC_INCREASE_PER_DAY", 0);
            float restTraffic = prefs.getFloat("TRAFFIC_BALANCE", 0);
            int saveDay = prefs.getInt("CURRENT_DAY", -1);
            int today = new DateTime(System.currentTimeMillis()).getDayOfYear();
            // A stored day of -1 or a different day of year discards the old counter, so the cap
            // restarts each day.
            if (saveDay == -1 || saveDay != today) {
                balance = 0;
            }

            if (balance < 200) {
                balance += 100.0f;
                restTraffic += 100.0f;
                prefs.putFloat("TRAFFIC_INCREASE_PER_DAY", balance);
                // The day is saved with the counter so the next check can tell whether the counter
                // belongs to today.
                prefs.putInt("CURRENT_DAY", today);
                prefs.putFloat("TRAFFIC_BALANCE", restTraffic);
                Toast.makeText(this, getString(R.string.additional_traffic_notification, 100),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.no_more_traffic_notification, Toast.LENGTH_SHORT).show();
            }
            // The screen closes on both branches, so each share attempt returns to the caller.
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Holds the share options in display order, fixed at construction. Each of the two
     * package-based options is added only if AppUtils reports its package installed, then
     * BLUETOOTH is always added, giving one to three rows.
     */
    private class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.ViewHolder> {

        private OptionClickListener mListener;
        private List<Option> mItems = new ArrayList<>();

        public OptionsAdapter(OptionClickListener listener) {
            if (AppUtils.isAppAvailable(ShareActivity.this, "com.facebook.katana")) {
                mItems.add(Option.FACEBOOK);
            }
            if (AppUtils.isAppAvailable(ShareActivity.this, "com.whatsapp")) {
                mItems.add(Option.WHATSAPP);
            }
            mItems.add(Option.BLUETOOTH);
            mListener = listener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.share_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.setData(mItems.get(position));
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Keeps the Option it was last bound to, so after recycling a click reports the row's
         * current item.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private ImageView iconView;
            private TextView titleView;
            private Option option;

            public ViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                iconView = itemView.findViewById(R.id.share_icon);
                titleView = itemView.findViewById(R.id.share_title);
            }

            public void setData(Option option) {
                titleView.setText(option.title);
                iconView.setImageResource(option.icon);
                this.option = option;
            }

            @Override
            public void onClick(View v) {
                // mListener comes from the adapter constructor, and the null check covers a
                // listener passed as null.
                if (mListener != null) {
                    mListener.onItemClick(option);
                }
            }
        }
    }
}
