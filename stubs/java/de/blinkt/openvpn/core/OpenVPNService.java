// Stand-in for the OpenVPN library's OpenVPNService, written for this project: opens no tunnel, only reports states through VpnStatus.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends VpnService {
    private final IBinder binder = new LocalBinder();
    private final OpenVPNManagement management = new OpenVPNManagement() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            VpnStatus.updateStateString("NOPROCESS", "", R.string.state_noprocess,
                    VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
            return true;
        }
    };

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null : ProfileManager.getInstance(this)
                .get(intent.getStringExtra(VPNLaunchHelper.EXTRA_PROFILE_UUID));
        if (profile == null || profile.checkProfile(this) != R.string.no_error_found) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        ProfileManager.setConnectedVpnProfile(this, profile);
        VpnStatus.updateStateString("CONNECTING", "", R.string.state_connecting,
                VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        // Reports connected at once without reaching any server, whereas the library's service
        // reports this only once the tunnel is up.
        VpnStatus.updateStateString("CONNECTED", "", R.string.state_connected,
                VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        return START_NOT_STICKY;
    }

    public OpenVPNManagement getManagement() {
        return management;
    }
}
