/*
 * Fetches a key and IV from the SYSTEM_GETAESKEY service, stores them in Constants and then runs
 * the caller's continuation on the activity's UI thread. The reply is read from the raw Response
 * in onGetResponse; the string and failure callbacks do nothing, so the continuation runs only
 * after the key and IV have been stored.
 */
package com.velrotor.toc.tools;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.toc.bean.base.Ret;
import com.velrotor.toc.net.Api;
import com.velrotor.toc.net.OkHttpClientManager;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public class AesUtil {
    public interface OnCurrentPost {
        void onCurrentPost();
    }

    public static void aes(final Activity activity, final OnCurrentPost onCurrentPost) {
        OkHttpClientManager.getAsyn(Api.SYSTEM_GETAESKEY, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
            }

            @Override
            public void onResponse(String result) {
            }

            @Override
            public void onGetResponse(Response response) {
                try {
                    // The body is read once here; data is JSON text inside the envelope, so it
                    // takes a second parse.
                    Ret ret = JSON.parseObject(response.body().string(), Ret.class);
                    JSONObject data = JSON.parseObject(ret.getData());
                    Constants.AES_KEY = data.getString("key");
                    Constants.AES_IV = data.getString("iv");
                } catch (Exception e) {
                    // Any exception, such as malformed JSON, is logged and the continuation is
                    // skipped.
                    LogUtil.error("获取密钥失败：" + e);
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onCurrentPost.onCurrentPost();
                    }
                });
            }
        });
    }
}
