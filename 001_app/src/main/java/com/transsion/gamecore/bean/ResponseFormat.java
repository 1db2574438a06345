package com.transsion.gamecore.bean;

/**
 * Plain server reply; code 1000 is success.
 */
public class ResponseFormat<T> {
    public int code;
    public T result;
}
