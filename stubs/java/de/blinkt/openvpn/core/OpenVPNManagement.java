// Replacement of the OpenVPN library's management interface, written for this project.
package de.blinkt.openvpn.core;

public interface OpenVPNManagement {
    /** Stops the tunnel; true when it was stopped. */
    boolean stopVPN(boolean replaceConnection);
}
