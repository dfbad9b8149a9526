/*
 * Posts the saved user id to the USER_AUTOSIGN service and calls the continuation once the request
 * ends, whether with a string result or a failure, without looking at the reply.
 */
package com.velrotor.toc.tools;

import android.app.Activity;

import com.velrotor.toc.net.Api;
import com.velrotor.toc.net.OkHttpClientManager;
import com.velrotor.toc.utils.SPUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

public class AutoLogin {
    public interface OnCurrentPost {
        void onCurrentPost();
    }

    public static void autoLogin(Activity activity, final OnCurrentPost onCurrentPost) {
        Map<String, Object> map = new HashMap<>();
        // SPUtils returns an empty string when nothing is saved, and that empty id is still
        // posted.
        map.put("user_id", SPUtils.getInstance().getString(SPUtils.SPField.USER_IDS.name()));
        OkHttpClientManager.postAsyn(Api.USER_AUTOSIGN, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                onCurrentPost.onCurrentPost();
            }

            @Override
            public void onResponse(String result) {
                onCurrentPost.onCurrentPost();
            }

            @Override
            public void onGetResponse(Response response) {
            }
        }, map);
    }
}
