/*
 * Tests the OpenVPN config path. ConfigParser reads a text config, convertProfile turns it into a
 * VpnProfile, checkProfile returns a string resource naming the first problem, and ProfileManager
 * stores profiles under unique names. parse() must call parseConfig before convertProfile, since
 * the profile is built from what was read.
 */
package de.blinkt.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import de.blinkt.openvpn.core.CommonUtils;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenVpnReplacementTest {
    /**
     * The CRLF line ends are deliberate: the embedded CA read back has plain LF ends, so the
     * parser drops the CRs.
     */
    private static final String CA = "<ca>\r\n-----BEGIN CERTIFICATE-----\r\nMIIB\r\n-----END CERTIFICATE-----\r\n</ca>\r\n";
    private static final String CONFIG = "client\r\ndev tun\r\nproto tcp\r\nremote vpn1.example 443\r\n"
            + "auth-user-pass\r\ncipher AES-256-CBC\r\n" + CA;
    private final Context context = RuntimeEnvironment.getApplication();

    private static VpnProfile parse(String config) throws Exception {
        ConfigParser parser = new ConfigParser();
        parser.parseConfig(new StringReader(config));
        return parser.convertProfile();
    }

    @Test
    public void parsesServerConfig() throws Exception {
        VpnProfile p = parse(CONFIG);
        assertEquals("vpn1.example", p.mServerName);
        assertEquals("443", p.mServerPort);
        assertEquals(false, p.mUseUdp);
        assertEquals("AES-256-CBC", p.mCipher);
        // The inline CA comes back as INLINE_TAG followed by the certificate lines, without the ca
        // tags or the CRs.
        assertEquals(VpnProfile.INLINE_TAG + "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n",
                CommonUtils.embedFile(p.mCaFilename));
        assertEquals(R.string.no_error_found, p.checkProfile(context));
    }

    @Test
    public void rejectsMalformedConfig() throws Exception {
        // Each must throw ConfigParseError: an unclosed ca block, remote without a host, proto
        // without a value, port 99999 above 65535, the unknown proto icmp, and a closing tag with
        // no opening one.
        for (String bad : new String[]{"client\r\n<ca>\r\nMIIB\r\n", "remote\r\n", "remote a.example 1194\r\nproto\r\n",
                "remote a.example 99999\r\n", "remote a.example\r\nproto icmp\r\n", "</ca>\r\n"}) {
            try {
                parse(bad);
                fail(bad);
            } catch (ConfigParser.ConfigParseError expected) {
            }
        }
    }

    @Test
    public void checkNamesWhatIsMissing() throws Exception {
        // The first two configs include auth-user-pass, so their failures come from the absent
        // remote and the empty ca block.
        assertEquals(R.string.no_remote_defined, parse("client\r\nauth-user-pass\r\n" + CA).checkProfile(context));
        assertEquals(R.string.missing_ca_certificate,
                parse("remote a.example 1194\r\nauth-user-pass\r\n<ca>\r\n</ca>\r\n").checkProfile(context));
        // Without auth-user-pass a client certificate needs its key: cert alone gives
        // missing_certificates, and cert plus key passes.
        String noAuth = "remote a.example 1194\r\n" + CA;
        assertEquals(R.string.missing_certificates, parse(noAuth + "<cert>\r\nC\r\n</cert>\r\n").checkProfile(context));
        assertEquals(R.string.no_error_found,
                parse(noAuth + "<cert>\r\nC\r\n</cert>\r\n<key>\r\nK\r\n</key>\r\n").checkProfile(context));
    }

    @Test
    public void embedFileReadsAPath() throws Exception {
        File f = new File(context.getFilesDir(), "ca.crt");
        try (FileWriter w = new FileWriter(f)) {
            w.write("PEM");
        }
        // A real path is read and prefixed with INLINE_TAG; null passes through as null.
        assertEquals(VpnProfile.INLINE_TAG + "PEM", CommonUtils.embedFile(f.getPath()));
        assertNull(CommonUtils.embedFile(null));
    }

    @Test
    public void profilesGetUniqueNamesAndAreReadBackAfterRestart() throws Exception {
        VpnProfile first = parse(CONFIG);
        VpnProfile second = parse(CONFIG);
        for (VpnProfile p : new VpnProfile[]{first, second}) {
            ProfileManager pm = ProfileManager.getInstance(context);
            // Both profiles come from the same config, so setUniqueProfileName must give the
            // second a name different from the first, which is already registered.
            CommonUtils.setUniqueProfileName(context, pm, p);
            pm.addProfile(p);
            pm.saveProfile(context, p);
            pm.saveProfileList(context);
        }
        assertNotEquals(first.mName, second.mName);
        // A second getInstance must still find both profiles, by UUID string and by name.
        ProfileManager restarted = ProfileManager.getInstance(context);
        assertEquals(second.mName, restarted.get(second.getUUIDString()).mName);
        assertEquals("vpn1.example", restarted.getProfileByName(first.mName).mServerName);
    }
}
