/*
 * AES key and IV start null and are filled by AesUtil; TOKEN is fixed.
 */
package com.velrotor.toc.tools;

public class Constants {
    public static String AES_KEY;
    public static String AES_IV;
    public static final String TOKEN = "velrotor_toc_token";
}
