/*
 * Gson fills both lists by field name; a key missing from the reply leaves its list null.
 */
package com.syreno.hideme.vpn.model;

import java.util.List;

/** The API's server list: free servers, and paid ones for VIP users. */
public class ServerResponse {
    public List<Server> freeServers;
    public List<Server> paidServers;
}
