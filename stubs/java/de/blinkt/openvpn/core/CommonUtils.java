// Replacement of the OpenVPN library's helpers, written for this project: embedding files, profile names, dialogs.
package de.blinkt.openvpn.core;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import de.blinkt.openvpn.VpnProfile;

public class CommonUtils {
    public static String embedFile(String filename) {
        return embedFile(filename, false);
    }

    /**
     * Inline content stays as it is; a file path is replaced by the file's content (Base64 for
     * binary files such as PKCS12), marked inline. Null, or a file that cannot be read, gives null.
     */
    public static String embedFile(String filename, boolean base64) {
        if (filename == null || filename.startsWith(VpnProfile.INLINE_TAG)) {
            return filename;
        }
        try {
            FileInputStream in = new FileInputStream(filename);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            byte[] data = out.toByteArray();
            return VpnProfile.INLINE_TAG + (base64 ? Base64.encodeToString(data, Base64.DEFAULT)
                    : new String(data, "UTF-8"));
        } catch (IOException e) {
            return null;
        }
    }

    /** Gives the profile a name that no stored profile has, numbering it when needed. */
    public static void setUniqueProfileName(Context context, ProfileManager manager, VpnProfile profile) {
        String base = profile.mName;
        String name = base;
        for (int i = 2; manager.getProfileByName(name) != null; i++) {
            name = base + " (" + i + ")";
        }
        profile.mName = name;
    }

    public static void showDialog(Context context, String title, String message, int icon) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setIcon(icon)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
