/*
 * Robolectric tests that drive LoginActivity and OkHttpClientManager against a local ShopServer,
 * covering the launcher screen, key fetching, encrypted sign-in, cookie persistence, offline
 * caching, and automatic and forced re-sign-in. Each test starts a server on one shared loopback
 * port, drops the client singleton and clears Constants.AES_KEY, so no test inherits a key or
 * client from another. Answers can arrive on other threads, so await runs the main looper while
 * polling.
 */
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.velrotor.toc.R;
import com.velrotor.toc.activity.LoginActivity;
import com.velrotor.toc.base.BaseApplication;
import com.velrotor.toc.net.Api;
import com.velrotor.toc.net.OkHttpClientManager;
import com.velrotor.toc.net.cookie.store.PersistentCookieStore;
import com.velrotor.toc.tools.Constants;
import com.velrotor.toc.utils.SPUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.util.*;
import java.util.function.BooleanSupplier;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app's jobs in Robolectric, against the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ShopAppTest {
    /**
     * The results list as printed for exactly one reply, user 1's {"user_id":"1"}.
     */
    static final String USER_ONE = "[{\"user_id\":\"1\"}]";
    static final String USER_IDS = SPUtils.SPField.USER_IDS.name();
    static final byte[] SIGN_IN = "{\"mobile\":\"13800000000\",\"password\":\"123456\"}".getBytes();
    ShopServer server;
    Activity activity;

    /**
     * Collects what the client delivers: each string result, with failures recorded as "failure",
     * the raw Response from onGetResponse, and whether the latest result came on the main thread.
     * Vector and volatile fields let the test thread poll values written by callback threads.
     */
    static class Recorder implements OkHttpClientManager.StringCallback {
        final List<String> results = new Vector<>();
        volatile Response response;
        volatile boolean onMainThread;

        public void onFailure(Request request, IOException e) {
            onResponse("failure");
        }

        public void onResponse(String result) {
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            results.add(result);
        }

        public void onGetResponse(Response response) {
            this.response = response;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The free port is chosen once per JVM, by opening and closing a ServerSocket on port 0,
        // and kept in shop.host so every later server binds the same port.
        if (System.getProperty("shop.host") == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("shop.host", "http://127.0.0.1:" + socket.getLocalPort());
            }
        }
        startServer(600);
        // Constants is static and survives between tests, so the key is cleared here.
        Constants.AES_KEY = null;
        newClient();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void startServer(long keyLifetimeSeconds) throws IOException {
        int port = URI.create(System.getProperty("shop.host")).getPort();
        // Users get ids by position: the first mobile:password pair is user 1, the second user 2.
        server = new ShopServer(port, keyLifetimeSeconds, "13800000000:123456", "13900000000:654321");
    }

    // the client is a singleton: a new one, as after a restart of the app
    static void newClient() throws Exception {
        Field instance = OkHttpClientManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s, each first running what is queued on the main
        // looper so main-thread callbacks get delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no answer in time", done.getAsBoolean());
    }

    static Recorder signIn(String password) throws InterruptedException {
        Map<String, Object> map = new HashMap<>();
        map.put("mobile", "13800000000");
        map.put("password", password);
        Recorder recorder = new Recorder();
        OkHttpClientManager.postAsyn(Api.USER_SIGN, recorder, map);
        await(() -> !recorder.results.isEmpty());
        return recorder;
    }

    static Response get() throws InterruptedException {
        Recorder recorder = new Recorder();
        OkHttpClientManager.getAsyn(Api.SYSTEM_GETAESKEY, recorder);
        await(() -> recorder.response != null);
        return recorder.response;
    }

    @Test
    public void launcherOpensLoginScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        Activity launched = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        for (int id : new int[]{R.id.et_mobile, R.id.et_password, R.id.btn_login}) {
            assertNotNull(launched.findViewById(id));
        }
        assertSame(launched, BaseApplication.getContext());
    }

    @Test
    public void postFetchesKeyThenAnswersOnMainThread() throws Exception {
        Recorder recorder = signIn("123456");
        assertEquals(USER_ONE, recorder.results.toString());
        assertTrue(recorder.onMainThread);

        // With the key cleared again, the byte[] post is expected to fetch a new key, which gives
        // a new server session, before sending.
        Constants.AES_KEY = null;
        Recorder bytes = new Recorder();
        OkHttpClientManager.postAsyn(Api.USER_SIGN, bytes, SIGN_IN);
        await(() -> !bytes.results.isEmpty());
        assertEquals(USER_ONE, bytes.results.toString());
    }

    @Test
    public void getHandsOverThePlainResponseOrFailsAtOnceOffline() throws Exception {
        assertEquals(200, JSON.parseObject(get().body().string()).getIntValue("ret"));

        Context app = RuntimeEnvironment.getApplication();
        // No active network: the request is expected to be forced to the cache, and with nothing
        // cached OkHttp gives 504 without reaching the server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(504, get().code());
    }

    @Test
    public void sessionCookieSurvivesANewClient() throws Exception {
        signIn("123456");
        // AES_KEY is kept, so the second sign-in can reuse the first session only if the new
        // client still sends its SESSIONID cookie.
        newClient();
        assertEquals(USER_ONE, signIn("123456").results.toString());
    }

    @Test
    public void loginScreenStoresUserIdAndCloses() throws Exception {
        ((EditText) activity.findViewById(R.id.et_mobile)).setText("13800000000");
        ((EditText) activity.findViewById(R.id.et_password)).setText("123456");
        activity.findViewById(R.id.btn_login).performClick();
        // The success callback finishes the activity, so isFinishing marks the reply as handled.
        await(activity::isFinishing);
        assertEquals("1", SPUtils.getInstance().getString(USER_IDS));
    }

    @Test
    public void rejectedSignInToastsServerMessageAndFails() throws Exception {
        // A wrong password gets ret 200 with state false and a message; the client is expected to
        // toast that message and report failure.
        assertEquals("[failure]", signIn("wrong").results.toString());
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());

        assertEquals("[failure]", signIn("").results.toString());
        assertEquals("参数 password 不能为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedUserSignsInAutomaticallyFirst() throws Exception {
        // Stored id 2 differs from the one signing in; finding 2 in newestSession shows the server
        // received an auto sign-in for user 2 first.
        SPUtils.getInstance().putString(USER_IDS, "2");
        assertEquals(USER_ONE, signIn("123456").results.toString());
        assertTrue(server.newestSession.containsKey("2"));
    }

    @Test
    public void expiredKeyOrUnknownSessionFetchesNewKeyAndResends() throws Exception {
        server.stop();
        // A one-second key lifetime: after the 1.1 s sleep the session is expired and answers 401,
        // so the second sign-in succeeds only if a new key is fetched and the request resent.
        startServer(1);
        signIn("123456");
        Thread.sleep(1100);
        assertEquals(USER_ONE, signIn("123456").results.toString());

        server.stop();
        // A new server has no sessions, while the client keeps its key and cookie, so the next
        // post first meets the unknown-session 401.
        startServer(600);
        Recorder recorder = new Recorder();
        OkHttpClientManager.postAsyn(Api.USER_SIGN, recorder, SIGN_IN);
        OkHttpClientManager.postAsyn("http://127.0.0.1:1/", new Recorder(), new HashMap<>());
        await(() -> recorder.results.size() > 1);
        // USER_ONE.substring(1) drops its leading bracket, so the expected text is [failure,
        // {"user_id":"1"}]: one failure reported, then the resent request's result.
        assertEquals("[failure, " + USER_ONE.substring(1), recorder.results.toString());
    }

    @Test
    public void signInElsewhereSendsUserBackToLogin() throws Exception {
        signIn("123456");
        // Keeps user 1's first session, key, IV and cookie, then signs in on a second session that
        // becomes user 1's newest.
        String key = Constants.AES_KEY;
        String iv = Constants.AES_IV;
        PersistentCookieStore store = new PersistentCookieStore(activity);
        HttpUrl url = HttpUrl.get(Api.USER_SIGN);
        List<Cookie> firstSession = store.get(url);
        Constants.AES_KEY = null;
        signIn("123456");
        Constants.AES_KEY = key;
        Constants.AES_IV = iv;
        // Restoring the first session's key, IV and cookie puts the client back on a session that
        // is no longer the newest.
        store.add(url, firstSession);
        SPUtils.getInstance().putString(USER_IDS, "1");

        Recorder recorder = new Recorder();
        // ShopServer answers this AutoSign with 406 because user 1's newest session is the second
        // one; the test expects a main-thread toast, the stored id cleared and LoginActivity
        // started again as this one finishes.
        OkHttpClientManager.postAsyn(Api.USER_AUTOSIGN, recorder, Collections.<String, Object>singletonMap("user_id", "1"));
        await(activity::isFinishing);
        assertTrue(recorder.onMainThread);
        assertEquals("已在其他设备授权 请重新授权", ShadowToast.getTextOfLatestToast());
        assertEquals("", SPUtils.getInstance().getString(USER_IDS));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
