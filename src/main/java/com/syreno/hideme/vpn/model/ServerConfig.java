/*
 * A mutable holder filled through setters. Each field is null or 0 until it is set, and only the
 * user name and password can be read back.
 */
package com.syreno.hideme.vpn.model;

/** The server chosen for a connect and the credentials and config from its vpnc.php reply. */
public class ServerConfig {
    private int serverId;
    private String userName;
    private String passWord;
    private String config;

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
