package com.transsion.gamecore.bean;

/**
 * An RSA-wrapped AES key and iv, both Base64.
 */
public class Key {
    /**
     * The server needs the RSA private key to read these, as LoginRulesTest.unwrap shows.
     */
    public String key;
    public String iv;

    public Key(String key, String iv) {
        this.key = key;
        this.iv = iv;
    }
}
