/*
 * Supplies two fragments by position and creates a new one whenever the pager asks; any position
 * other than 0 gives the free list.
 */
package com.syreno.hideme.vpn;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * VPNActivity's pages in its tab order: 0 the VIP list, 1 the free list.
 */
public class VPNPagerAdapter extends FragmentPagerAdapter {

    public VPNPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new VipServerFragment() : new FreeServerFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
