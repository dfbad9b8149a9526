/*
 * Sends the app's HTTP requests through one shared OkHttp client and hands results back through
 * StringCallback. GETs go out as they are, and their raw Response is passed on. POSTs are
 * AES-encrypted and signed with TIME, NONCE and SIGN headers. The reply is decrypted and routed by
 * its ret code, and most callbacks are posted to the main thread. If no AES key is held yet, or
 * the server asks for a new one, the request is held until AesUtil fetches a key and, for a stored
 * user, AutoLogin runs, and then it is sent again. The static current_* fields and the code flag
 * record the last request made.
 */
package com.velrotor.toc.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.velrotor.toc.activity.LoginActivity;
import com.velrotor.toc.base.BaseApplication;
import com.velrotor.toc.bean.base.Data;
import com.velrotor.toc.bean.base.Ret;
import com.velrotor.toc.net.cookie.CookieJarImpl;
import com.velrotor.toc.net.cookie.store.PersistentCookieStore;
import com.velrotor.toc.net.interceptor.CacheInterceptor;
import com.velrotor.toc.tools.AES;
import com.velrotor.toc.tools.ActAllManage;
import com.velrotor.toc.tools.AesUtil;
import com.velrotor.toc.tools.AutoLogin;
import com.velrotor.toc.tools.Constants;
import com.velrotor.toc.tools.HttpsUtils;
import com.velrotor.toc.tools.JsonFormatUtils;
import com.velrotor.toc.tools.LogUtil;
import com.velrotor.toc.tools.Rand32;
import com.velrotor.toc.tools.SHA;
import com.velrotor.toc.utils.SPUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 网络工具类
 */
@SuppressWarnings("unused")
public class OkHttpClientManager {
    /**
     * Built once in the constructor and shared by every call, so cookies, the cache interceptor,
     * timeouts and pooled connections apply to all requests.
     */
    public OkHttpClient mOkHttpClient;
    private static OkHttpClientManager mInstance;
    private static final int DEFAULT_TIMEOUT = 20;//默认最大超时20秒
    /**
     * Bound to the main looper so that Runnables posted from OkHttp's worker threads run on the UI
     * thread.
     */
    private Handler mDelivery;

    private static Context mContext;//Context对象

    private OkHttpClientManager() {
        mContext = BaseApplication.getInstance().getApplicationContext();
        HttpsUtils.SSLParams sslParams = HttpsUtils.getSslSocketFactory();
        mOkHttpClient = new OkHttpClient.Builder()
                .cookieJar(new CookieJarImpl(new PersistentCookieStore(mContext)))
                .addInterceptor(new CacheInterceptor(mContext))
                .sslSocketFactory(sslParams.sSLSocketFactory,sslParams.trustManager)
                .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(8, 15, TimeUnit.SECONDS))
                .build();

        mDelivery = new Handler(Looper.getMainLooper());
    }

    /**
     * Lazy singleton with a second null check inside the lock, so two threads racing on the first
     * call still build only one client.
     */
    public static OkHttpClientManager getInstance() {
        if (mInstance == null) {
            synchronized (OkHttpClientManager.class) {
                if (mInstance == null) {
                    mInstance = new OkHttpClientManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * 没有进行加密解密的网络请求
     */

    private void _getAsyn(String url, final StringCallback callback) {
        // Plain GET with no encryption and no signing headers; the result goes to onGetResponse.
        Request request = new Request.Builder()
                .url(url)
                .build();
        deliveryResult(callback, request,"get");
    }


    /**
     * post请求
     */
    private void _postAsyn(final String url, final StringCallback callback, byte[] content) {
        // If encryption throws, the stack trace is printed and bytes stays null, and that null is
        // still passed on as the request body.
        byte[] bytes = null;
        try {
            bytes = AES.Encrypt(Constants.AES_KEY, Constants.AES_IV, content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The unencrypted content goes in as the request tag so that postCurrentUrl can re-encrypt
        // and resend it later.
        Request request = buildPostRequest(url, bytes, content);
        deliveryResult(callback, request,"post");
    }

    private void _postAsyn(final String url, final StringCallback callback, Map<String, Object> map) {
        byte[] bytes = null;
        try {
            bytes = AES.Encrypt(Constants.AES_KEY, Constants.AES_IV,
                    JSON.toJSONString(map).getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Request request = buildPostRequest(url, bytes, map);
        deliveryResult(callback, request,"post");
    }


    /**
     * 没有进行加密解密的网络请求
     */
    public static void getAsyn(String url, final StringCallback callback) {
        OkHttpClientManager.getInstance()._getAsyn(url, callback);
        LogUtil.info("url：" + url);
    }


    /**
     * With no AES key yet, the request waits until AesUtil fetches one. If USER_IDS in SPUtils is
     * non-empty, AutoLogin also runs before the send. With no current Activity the request is
     * dropped and the callback is never called. Once a key is held, it is sent at once.
     */
    public static void postAsyn(final String url, final StringCallback callback, final Map<String, Object> map) {
        if (Constants.AES_KEY == null) {
            final Activity activity = BaseApplication.getContext();
            if (activity == null) {
                return;
            }
            AesUtil.aes(activity, new AesUtil.OnCurrentPost() {
                @Override
                public void onCurrentPost() {
                    if (SPUtils.getInstance().getString(SPUtils.SPField.USER_IDS.name()).isEmpty()) {
                        getInstance()._postAsyn(url, callback, map);
                        LogUtil.info("url：" + url + " params：" + map.toString());
                        setCurrentParam(url, map, null);
                    } else {
                        AutoLogin.autoLogin(activity, new AutoLogin.OnCurrentPost() {
                            @Override
                            public void onCurrentPost() {
                                getInstance()._postAsyn(url, callback, map);
                                LogUtil.info("url：" + url + " params：" + map.toString());
                                setCurrentParam(url, map, null);
                            }
                        });
                    }
                }
            });
        } else {
            getInstance()._postAsyn(url, callback, map);
            LogUtil.info("url：" + url + " params：" + map.toString());
            setCurrentParam(url, map, null);
        }
    }


    /**
     * Same key-then-login flow as the Map overload, but for a body that is already bytes; it is
     * logged without its content.
     */
    public static void postAsyn(final String url, final StringCallback callback, final byte[] content) {
        if (Constants.AES_KEY == null) {
            final Activity activity = BaseApplication.getContext();
            if (activity == null) {
                return;
            }
            AesUtil.aes(activity, new AesUtil.OnCurrentPost() {
                @Override
                public void onCurrentPost() {
                    if (SPUtils.getInstance().getString(SPUtils.SPField.USER_IDS.name()).isEmpty()) {
                        getInstance()._postAsyn(url, callback, content);
                        LogUtil.info("url：" + url);
                        setCurrentParam(url, null, content);
                    } else {
                        AutoLogin.autoLogin(activity, new AutoLogin.OnCurrentPost() {
                            @Override
                            public void onCurrentPost() {
                                getInstance()._postAsyn(url, callback, content);
                                LogUtil.info("url：" + url);
                                setCurrentParam(url, null, content);
                            }
                        });
                    }
                }
            });
        } else {
            getInstance()._postAsyn(url, callback, content);
            LogUtil.info("url：" + url);
            setCurrentParam(url, null, content);
        }
    }

    /**
     * Record of the last request sent; code is 1 between againRequest starting a retry and
     * postCurrentUrl resending, and in that window setCurrentParam leaves the record unchanged.
     */
    private static String current_url;
    private static Map<String, Object> current_map;
    private static byte[] current_content;
    private static int code;

    private static void setCurrentParam(String url, Map<String, Object> map, byte[] content) {
        // New calls made while a key refresh is pending are sent but not recorded.
        if (code == 0) {
            current_url = url;
            current_map = map;
            current_content = content;
        }
    }

    //处理网络回调结果
    private void deliveryResult(final StringCallback callback, Request request, final String type) {
        // enqueue runs the call on OkHttp's thread pool; each outcome is then passed to the
        // matching send* method.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                sendFailedStringCallback(call.request(), e, callback);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The type string set by the caller, "get" or "post", picks the handler; a GET
                // response is never decrypted.
                if (type.equals("get")) {
                    sendGetSuccessStringCallback(response, callback);
                } else {
                    sendSuccessStringCallback(response, callback);
                }
            }
        });
    }

    //post错误结果回调
    private void sendFailedStringCallback(final Request request, final IOException e, final StringCallback callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Network failures are the only path that passes a real Request and IOException;
                // every server-side failure calls onFailure(null, null).
                if (callback != null) {
                    callback.onFailure(request, e);
                }
                LogUtil.error(e.getMessage());
            }
        };
        mDelivery.post(runnable);
    }


    //post成功结果回调
    private void sendSuccessStringCallback(Response response, final StringCallback callback) {
        LogUtil.info(response.headers().toString());
        String encrypt = response.header("Encrypt");
        // "Encrypt: NO" means the server did not encrypt the reply. The caller gets a failure at
        // once, and the request is then resent after a new key is fetched, so the same callback
        // may also get a later success.
        if (encrypt!=null&&encrypt.equals("NO")) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFailure(null, null);
                    }
                }
            };
            mDelivery.post(runnable);
            againRequest(response.request(), callback);
            try {
                LogUtil.info(response.body().string());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }
        try {
            byte[] responseBytes = response.body().bytes();
            // The key and IV used here must be the ones the request was encrypted with; if result
            // is null, nothing is delivered and the callback is never called.
            String result = AES.Decrypt(Constants.AES_KEY, Constants.AES_IV, responseBytes);
            if (result != null) {
                LogUtil.i("无界臻选","url="+response.request().url()+"\n result: "+ JsonFormatUtils.formatJson(result));
                final Ret retResp = JSON.parseObject(result, Ret.class);
                switch (retResp.getRet()) {
                    case 200:
                        // The data field is itself a JSON string, so it is parsed a second time
                        // into Data.
                        final Data dataResp = JSON.parseObject(retResp.getData(), Data.class);
                        if (dataResp.isState()) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onResponse(dataResp.getResponsedata());
                                    }
                                }
                            };

                            mDelivery.post(runnable);
                        } else if (dataResp.getCode().equals("5000004")){
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onResponse(dataResp.getCode());
                                    }
                                }
                            };
                            mDelivery.post(runnable);
                        } else {
                            toastMessage(retResp.getMsg());
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onFailure(null, null);
                                    }
                                }
                            };
                            mDelivery.post(runnable);
                        }
                        break;
                    // Codes 401–405 tell the callback nothing here; the request is resent after a
                    // key refresh, and that retry's outcome reaches the same callback.
                    case 401://重新请求密钥
                    case 402://重新请求密钥
                    case 403://重新请求密钥
                    case 404://重新请求密钥
                    case 405://重新请求密钥
                        againRequest(response.request(), callback);
                        break;
                    // Any ret not listed, and 400 itself, show the server message and report
                    // failure; where default sits among the labels does not change which values
                    // match it.
                    default:
                    case 400:
                        toastMessage(retResp.getMsg());
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onFailure(null, null);
                                }
                            }
                        };

                        mDelivery.post(runnable);
                        break;
                    case 406:
                        // 406 means the login is no longer valid here: stored preferences are
                        // cleared, LoginActivity is opened, and ActAllManage.deleteAll runs even
                        // if there is no current Activity.
                        toastMessage("已在其他设备授权 请重新授权");
                        mDelivery.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onFailure(null, null);
                                }
                            }
                        });
                        final Activity activity = BaseApplication.getContext();
                        if (activity != null) {
                            SPUtils.getInstance().clear();
                            Intent intent = new Intent(activity, LoginActivity.class);
                            activity.startActivity(intent);
                        }
                        ActAllManage.deleteAll();
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFailure(null, null);
                    }
                }
            };

            mDelivery.post(runnable);

        }

    }


    /**
     * With no current Activity the retry is dropped silently. Otherwise a new key is fetched, and
     * AutoLogin runs when a user id is stored, before the original request is resent.
     */
    private void againRequest(final Request request, final StringCallback callback) {
        final Activity activity = BaseApplication.getContext();
        if (activity == null) {
            return;
        }
        code = 1;
        AesUtil.aes(activity, new AesUtil.OnCurrentPost() {
            @Override
            public void onCurrentPost() {
                if (SPUtils.getInstance().getString(SPUtils.SPField.USER_IDS.name()).isEmpty()) {
                    postCurrentUrl(request, callback);
                } else {
                    AutoLogin.autoLogin(activity, new AutoLogin.OnCurrentPost() {
                        @Override
                        public void onCurrentPost() {
                            postCurrentUrl(request, callback);
                        }
                    });
                }
            }
        });
    }

    private void postCurrentUrl(Request request, StringCallback callback) {
        code = 0;
        // The tag holds the original parameters from buildPostRequest. A byte[] goes back through
        // the bytes overload and anything else is cast to Map, so the resend is encrypted again
        // with the new key.
        if (!(request.tag() instanceof byte[])) {
            postAsyn(request.url().toString(), callback, (Map<String, Object>) request.tag());
        } else {
            postAsyn(request.url().toString(), callback, (byte[]) request.tag());
        }
    }

    private void toastMessage(final String msg) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The Activity is looked up when the Runnable runs, not when it is posted, so the
                // toast appears on whatever screen is current then.
                Activity activity = BaseApplication.getContext();
                if (activity == null) {
                    return;
                }
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        };

        mDelivery.post(runnable);
    }


    //get成功结果回调
    private void sendGetSuccessStringCallback(Response response, StringCallback callback) {
        if (callback != null) {
            callback.onGetResponse(response);
        }
    }

    //post加密解密请求
    private Request buildPostRequest(String url, byte[] bytes, Object params) {
        // The timestamp is in whole seconds. The token, timestamp and 32-character nonce are
        // sorted as strings and joined, then hashed into SIGN. For example, token "k9", time
        // "1234" and nonce "a…" sort to "1234", "a…", "k9", because digits sort before letters.
        String time = String.valueOf(new Date().getTime() / 1000);
        String nonce = Rand32.getRandomString(32);
        String[] values = new String[3];
        values[0] = Constants.TOKEN;
        values[1] = time;
        values[2] = nonce;
        Arrays.sort(values);
        StringBuilder stringBuilder = new StringBuilder();
        for (String value : values) {
            stringBuilder.append(value);
        }
        String sign = SHA.shaEncrypt(stringBuilder.toString());
        // The body is sent with no media type; the server gets the raw encrypted bytes.
        RequestBody requestBody = RequestBody.create(null, bytes);
        return new Request.Builder()
                .addHeader("TIME", time)
                .addHeader("NONCE", nonce)
                .addHeader("SIGN", sign)
                .url(url)
                .post(requestBody)
                .tag(params)
                .build();
    }


    /**
     * onResponse and onFailure are called on the main thread, while onGetResponse is called on the
     * network thread.
     */
    public interface StringCallback {
        void onFailure(Request request, IOException e);

        void onResponse(String result);

        void onGetResponse(Response response);
    }
}
