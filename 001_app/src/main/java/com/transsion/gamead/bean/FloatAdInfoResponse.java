package com.transsion.gamead.bean;

import java.util.List;

/**
 * One page of the float ad list; status 1 means float ads are switched on.
 */
public class FloatAdInfoResponse {
    public int status;
    public List<AdInfo> list;
}
