/*
 * Gives the app under Robolectric what a device and its user would provide, kept as static state
 * shared by all callers. It runs a local API server whose address is published in the
 * hideme.api.url system property, grants the overlay and VPN permissions, and registers bindable
 * OpenVPN and billing services. prepareDevice must run before the app binds anything, because it
 * registers the binders that the shadow application hands out. idleUntil drives the main looper
 * and passes queued service starts to the one OpenVPNService controller that prepareDevice
 * created.
 */
package com.syreno.hideme.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;

import de.blinkt.openvpn.core.OpenVPNService;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVpnService;

import vpnapi.VpnApiServer;

/**
 * The host's part, what a phone and its user supply to the app under Robolectric: the stub
 * VPN API server, the overlay and VPN permissions, the bound services a phone has (the OpenVPN service,
 * the Play billing stand-in) and the starting of services that the app asks for.
 */
public final class Host {
    /**
     * Shared by every caller and null after stopApiServer, so the next startApiServer builds a new
     * server instead of reusing the stopped one.
     */
    private static VpnApiServer server;
    /**
     * The single service instance that is both bound and started; runStartedServices ignores
     * starts while this is still null.
     */
    private static ServiceController<OpenVPNService> vpnService;

    private Host() {
    }

    /** Starts the stub VPN API server once, on 127.0.0.1, and points the app's API setting at it. */
    public static VpnApiServer startApiServer() throws IOException {
        if (server == null) {
            // Port 0 lets the server take any free port, which is why the URL is read back from
            // the server afterwards.
            server = VpnApiServer.start(0);
        }
        // Written on every call, even when the server was already running, so a server created
        // after a stop publishes its own port.
        System.setProperty("hideme.api.url", server.url());
        return server;
    }

    /** The phone loses its network: nothing answers until the next startApiServer. */
    public static void stopApiServer() {
        if (server != null) {
            // Clearing the field after stopping is what makes a later startApiServer create a
            // fresh server.
            server.stop();
            server = null;
        }
    }

    /** The user's grants and the bound services that a phone has. */
    public static void prepareDevice() throws IOException {
        startApiServer();
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        // A null prepare result means VpnService.prepare reports consent as already given; Start's
        // deny-vpn step replaces it with an intent.
        ShadowVpnService.setPrepareResult(null);
        // Created but never started here; its binder answers bindService, and runStartedServices
        // later sends start commands to this same instance.
        vpnService = Robolectric.buildService(OpenVPNService.class).create();
        Intent vpn = new Intent(app, OpenVPNService.class).setAction("de.blinkt.openvpn.START_SERVICE");
        // Keyed by component name, so any bind intent that names OpenVPNService receives this
        // binder, whatever its action.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), vpnService.get().onBind(vpn));
        Intent billing = new Intent(PlayBillingService.BIND_ACTION).setPackage(PlayBillingService.PACKAGE);
        // Keyed by the intent rather than a component name, because a billing bind names only an
        // action and a package, not a class.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName(PlayBillingService.PACKAGE, PlayBillingService.class.getName()),
                Robolectric.setupService(PlayBillingService.class).onBind(billing));
    }

    /** Creates and starts the services that the app asked Android to start. */
    public static void runStartedServices() {
        Intent intent;
        // Each getNextStartedService call removes one queued start, so the loop ends once the
        // queue is empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Only starts addressed to OpenVPNService are run; all other starts are taken off the
            // queue and dropped.
            if (vpnService != null && intent.getComponent() != null
                    && OpenVPNService.class.getName().equals(intent.getComponent().getClassName())) {
                // Every start reaches the same controller with flags 0 and start id 1.
                vpnService.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    /**
     * Runs the main looper and the started services until done holds or timeoutMs pass;
     * network replies arrive on other threads and are delivered through the main looper.
     */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) {
        // The deadline is checked only after a full pass, so a timeoutMs of 0 still runs one pass
        // of looper and services, which is how Start.settle uses it.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                // A short real sleep lets server and network threads post their replies to the
                // main looper before the next pass.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and gives up, just as on a timeout.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
