package com.syreno.hideme.utils;

public class AppSettings {
    public static final String APP_LINK = "http://app-link.example/share";
    public static final int NUM_OF_CONTACTS = 12;

    /**
     * Request codes. A result handler can tell requests apart only by these values.
     */
    public static final int SEND_AD = 98;
    public static final int GET_SERVER_REQUEST_CODE = 1364;

    public static final int PERMISSION_REQUEST_OVERLAY = 100;
    public static final int PERMISSION_REQUEST_READ_CONTACTS = 99;
    public static final int PERMISSION_SEND_SMS = 98;

    public static final int PERMISSIONS_FIRST_LAUNCH = 101;

    public static final int DEFAULT_COUNTDOWN_VALUE = 25;

    /**
     * Base URL of the VPN API server, read by VPNServerClient and MainActivity.connect. The
     * system property hideme.api.url points it elsewhere (runs and tests: the stub server).
     */
    public static String apiUrl() {
        return System.getProperty("hideme.api.url", "https://vpn-api.example/");
    }
}
