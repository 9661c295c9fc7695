/*
 * Hosts the server lists in a two-tab pager, VIP first and free second, and keeps tabs and pages
 * in step in both directions. On creation it opens the VIP page when the stored VIP expiry is in
 * the future, and the free page otherwise. It then plays a one-off slide hint over the pager. The
 * Up button acts like Back.
 */
package com.syreno.hideme.vpn;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syreno.hideme.R;
import com.syreno.hideme.pref.Prefs;

public class VPNActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener {
    @BindView(R.id.tab_layout)
    TabLayout tabLayout;
    @BindView(R.id.pager)
    ViewPager viewPager;
    @BindView(R.id.slide_anim)
    ImageView slideAnimImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn);
        ButterKnife.bind(this);
        // Tab order must match the page order of VPNPagerAdapter, since tab positions are used as
        // page indexes.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.vip_tab));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.free_tab));
        // Tab taps move the pager here, and the page-change listener below moves the tab indicator
        // on swipes.
        tabLayout.setOnTabSelectedListener(this);
        final PagerAdapter pagerAdapter = new VPNPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // With no stored expiry the default -1 lies in the past, so the free page at index 1 is
        // opened.
        long vipExpirationDate=Prefs.instance().getLong("VIP_EXPIRATION_DATE",-1);
        if (vipExpirationDate>System.currentTimeMillis())
        {
            viewPager.setCurrentItem(0);
        }
        else {
            viewPager.setCurrentItem(1);
        }
        // The hint image is visible only while the slide animation runs and is hidden when the
        // animation ends.
        Animation animSlide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide);
        animSlide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                slideAnimImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                slideAnimImage.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        slideAnimImage.startAnimation(animSlide);


    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        // Other menu items are reported as unhandled.
        return false;
    }


    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
