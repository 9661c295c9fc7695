// Replacement of the OpenVPN library's VPNLaunchHelper, written for this project: starts OpenVPNService for a profile.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {
    /** Extra holding the UUID string of the stored profile to connect. */
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";

    public static void startOpenVpn(VpnProfile profile, Context context) {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(EXTRA_PROFILE_UUID, profile.getUUIDString());
        context.startService(intent);
    }
}
