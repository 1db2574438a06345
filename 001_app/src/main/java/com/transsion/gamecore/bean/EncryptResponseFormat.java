package com.transsion.gamecore.bean;

/**
 * Reply to an encrypted request; result is Base64 of the AES-GCM sealed JSON, code 1000 is success.
 */
public class EncryptResponseFormat {
    /**
     * Any code but 1000 makes LoginTask report a failed login; 4001 does in the tests.
     */
    public int code;
    public String result;
}
