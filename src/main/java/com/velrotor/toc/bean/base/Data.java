/*
 * Plain holder for a result's state flag, code string and responsedata text, exposed both as
 * public fields and getters.
 */
package com.velrotor.toc.bean.base;

public class Data {
    public boolean state;
    public String code;
    public String responsedata;

    public boolean isState() {
        return state;
    }

    public String getCode() {
        return code;
    }

    public String getResponsedata() {
        return responsedata;
    }
}
