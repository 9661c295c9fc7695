package com.syreno.hideme.vpn;

/**
 * The free server list (page 1 of VPNActivity).
 */
public class FreeServerFragment extends AbstractServerFragment {
}
