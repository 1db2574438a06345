package com.transsion.gamecore.bean;

/**
 * The player's account: device identity made on first start, and the uid and token of the last
 * login. Stored as JSON under "sp.key.user.info".
 */
public class AccountInfo {
    /**
     * Gson maps these fields by name, so renaming one loses the value stored under
     * "sp.key.user.info".
     */
    public String uid;
    public String token;
    public String wlan0;
    public String uuid;
    public String androidId;
}
