package com.transsion.gamecore.bean;

/**
 * Encrypted request body: params sealed with the key in decrypt; the server seals its reply with
 * the key in encrypt.
 */
public class RequestFormat {
    public String params;
    /**
     * Carries the clear key and iv that CryptoUtil also returns, so the client can open the reply.
     */
    public Key encrypt;
    public Key decrypt;
}
