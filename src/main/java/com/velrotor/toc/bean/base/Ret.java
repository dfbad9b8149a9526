/*
 * Reply envelope: numeric ret status, message, and data kept as raw JSON text that callers such as
 * AesUtil parse again.
 */
package com.velrotor.toc.bean.base;

public class Ret {
    public int ret;
    public String data;
    public String msg;

    public int getRet() {
        return ret;
    }

    public String getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }
}
