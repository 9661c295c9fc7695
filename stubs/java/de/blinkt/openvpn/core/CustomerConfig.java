// Replacement of the OpenVPN library's CustomerConfig, written for this project.
package de.blinkt.openvpn.core;

public class CustomerConfig {
    /** Name of the client config file in the app's files directory. */
    public static final String Config_File_Name = "client.ovpn";
}
