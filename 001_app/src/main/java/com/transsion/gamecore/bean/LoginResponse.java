package com.transsion.gamecore.bean;

/**
 * Decrypted result of a login: the player's uid and the session token.
 */
public class LoginResponse {
    /**
     * On success LoginTask copies both fields into the held AccountInfo.
     */
    public String uid;
    public String token;
}
