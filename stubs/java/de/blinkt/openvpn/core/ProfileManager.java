// Replacement of the OpenVPN library's ProfileManager, written for this project: profiles kept in the app's private storage.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {
    private static final String PREFS = "VPNList";
    private static final String LIST_KEY = "vpnlist";
    private static final String CONNECTED_KEY = "connectedProfile";
    private static final String EXT = ".vp";

    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    private ProfileManager(Context context) {
        for (String uuid : prefs(context).getStringSet(LIST_KEY, new HashSet<String>())) {
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + EXT))) {
                profiles.put(uuid, (VpnProfile) in.readObject());
            } catch (IOException | ClassNotFoundException e) {
                Log.e("OpenVPN", "cannot read profile " + uuid, e);
            }
        }
    }

    /** The profiles as they are stored now: each call reads them back from storage. */
    public static ProfileManager getInstance(Context context) {
        // Builds a fresh manager each time, whereas the library keeps one shared instance.
        return new ProfileManager(context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    public VpnProfile get(String uuid) {
        return uuid == null ? null : profiles.get(uuid);
    }

    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (name.equals(profile.mName)) {
                return profile;
            }
        }
        return null;
    }

    /** Writes the profile to its own file in the app's files directory. */
    public void saveProfile(Context context, VpnProfile profile) {
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(profile.getUUIDString() + EXT, Context.MODE_PRIVATE))) {
            out.writeObject(profile);
        } catch (IOException e) {
            Log.e("OpenVPN", "cannot save profile " + profile.mName, e);
        }
    }

    /** Stores which profiles exist, so that the next start reads them back. */
    public void saveProfileList(Context context) {
        Set<String> uuids = new HashSet<>(profiles.keySet());
        prefs(context).edit().putStringSet(LIST_KEY, uuids).apply();
    }

    static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        prefs(context).edit().putString(CONNECTED_KEY, profile.getUUIDString()).apply();
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        prefs(context).edit().remove(CONNECTED_KEY).apply();
    }
}
