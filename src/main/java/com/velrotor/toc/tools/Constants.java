package com.velrotor.toc.tools;

public class Constants {
    public static String AES_KEY;//服务器下发的密钥，获取前为null
    public static String AES_IV;
    public static final String TOKEN = "velrotor_toc_token";//签名用的固定token，服务器持有同一个
}
