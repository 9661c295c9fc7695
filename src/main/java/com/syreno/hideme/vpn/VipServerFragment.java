/*
 * Differs from the base fragment only in setting the inherited isVip flag to true.
 */
package com.syreno.hideme.vpn;

/**
 * The VIP server list (page 0 of VPNActivity). isVip is set at construction, so it holds
 * before onCreateView runs, also when the system recreates the fragment.
 */
public class VipServerFragment extends AbstractServerFragment {

    public VipServerFragment() {
        isVip = true;
    }
}
