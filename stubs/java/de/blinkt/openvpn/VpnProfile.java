// Replacement of the OpenVPN library's VpnProfile, written for this project: a client profile and its check.
package de.blinkt.openvpn;

import android.content.Context;

import java.io.Serializable;
import java.util.UUID;

public class VpnProfile implements Serializable {
    private static final long serialVersionUID = 1L;
    /** Marks a certificate or key field that holds the content itself rather than a file path. */
    public static final String INLINE_TAG = "[[INLINE]]";

    private final UUID mUuid = UUID.randomUUID();
    public String mName;
    public String mServerName;
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
    /** auth-user-pass: the server checks mUsername and mPassword instead of a client certificate. */
    public boolean mUserPass;
    public String mCipher;
    public String mCaFilename;
    public String mClientCertFilename;
    public String mClientKeyFilename;
    public String mTLSAuthFilename;
    public String mPKCS12Filename;
    public String mUsername;
    public String mPassword;

    public VpnProfile(String name) {
        mName = name;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }

    /** R.string.no_error_found, or the id of what keeps the profile from connecting. */
    public int checkProfile(Context context) {
        if (isEmpty(mServerName)) {
            return R.string.no_remote_defined;
        }
        if (isEmpty(mCaFilename)) {
            return R.string.missing_ca_certificate;
        }
        if (!mUserPass && (isEmpty(mClientCertFilename) || isEmpty(mClientKeyFilename))) {
            return R.string.missing_certificates;
        }
        return R.string.no_error_found;
    }

    private static boolean isEmpty(String file) {
        return file == null || file.replace(INLINE_TAG, "").trim().isEmpty();
    }
}
