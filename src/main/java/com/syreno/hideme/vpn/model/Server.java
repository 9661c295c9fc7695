/*
 * Gson matches these field names to the JSON keys.
 */
package com.syreno.hideme.vpn.model;

/** One VPN server of the API's list, filled by Gson. */
public class Server {
    public int id;
    public String countryCode;
    public String country;
    public int load;
}
