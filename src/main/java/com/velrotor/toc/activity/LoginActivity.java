/*
 * Shows the sign-in form; a click on the login button posts the typed mobile number and password
 * to the USER_SIGN service through OkHttpClientManager. On a string result, the user_id from the
 * reply is saved in SPUtils under the USER_IDS field name and the screen finishes, so that stored
 * id is what AutoLogin later sends.
 */
package com.velrotor.toc.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.velrotor.toc.R;
import com.velrotor.toc.net.Api;
import com.velrotor.toc.net.OkHttpClientManager;
import com.velrotor.toc.utils.SPUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

public class LoginActivity extends Activity {
    private EditText etMobile;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etMobile = findViewById(R.id.et_mobile);
        etPassword = findViewById(R.id.et_password);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are read at click time and sent untrimmed; an empty field still goes
                // out as an empty string.
                Map<String, Object> map = new HashMap<>();
                map.put("mobile", etMobile.getText().toString());
                map.put("password", etPassword.getText().toString());
                OkHttpClientManager.postAsyn(Api.USER_SIGN, new OkHttpClientManager.StringCallback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                    }

                    @Override
                    public void onResponse(String result) {
                        // A result of {"user_id":"1"} stores "1"; without a user_id field,
                        // getString gives null, and putString with null removes the key instead.
                        String userId = JSON.parseObject(result).getString("user_id");
                        SPUtils.getInstance().putString(SPUtils.SPField.USER_IDS.name(), userId);
                        finish();
                    }

                    @Override
                    public void onGetResponse(Response response) {
                    }
                }, map);
            }
        });
    }
}
