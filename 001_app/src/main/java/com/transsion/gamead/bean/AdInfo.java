package com.transsion.gamead.bean;

/**
 * One float ad of the ad list.
 */
public class AdInfo {
    /**
     * The fields of this and the other bean classes are read and written by their JSON names, so
     * renaming a field changes the wire format.
     */
    public String id;
    public String imageUrl;
    public String downUrl;
    public String ahaDownUrl;
}
