/*
 * Shared test plumbing. setUp turns TBS reporting off, resets SFOnlineHelper's player, failure
 * counters and paid flag and LoginCheckServer's failed checks, and starts one LoginCheckServer
 * that later tests reuse. post, init and awaitAnswer act as the page calling the bridge the
 * activity registered, and they read back the JavaScript the bridge evaluated.
 */
package com.ck.ysjx;

import android.os.Looper;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.sun.net.httpserver.HttpServer;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebView;

import gameserver.LoginCheckServer;

import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

// What a run needs around the shells: TBS reports off, the login-check stand-in knowing the SDK stand-in's player
public class Host {
    public static final String PLAYER = "10001";
    public static final String INIT_URL = "http://game-server.example/index.html";
    private static HttpServer server;

    public static void setUp() throws Exception {
        HashMap<String, Object> tbs = new HashMap<>();
        tbs.put(QbSdk.KEY_SET_SENDREQUEST_AND_UPLOAD, "false");
        QbSdk.initTbsSettings(tbs);
        // These are static and tests change them (BridgeTest signs in "intruder" and sets paid),
        // so each test starts from the same values.
        SFOnlineHelper.playerId = PLAYER;
        SFOnlineHelper.failedInits = SFOnlineHelper.failedLogins = 0;
        SFOnlineHelper.paid = false;
        LoginCheckServer.failedChecks = 0;
        // The field is static, so the server is started once per run with this player and token
        // and kept for all later tests.
        if (server == null)
            server = LoginCheckServer.start(PLAYER, SFOnlineHelper.playerToken);
    }

    public static ShadowWebView web(WebView webview) {
        return shadowOf((android.webkit.WebView) webview.getView());
    }

    // the page's call JSBridge.postMessage(...), through the bridge that the activity registered
    public static String post(WebView webview, String module, String func, int objId, int cbID, String args) {
        ((JSBridge) web(webview).getJavascriptInterface("JSBridge")).postMessage(module, func, objId, cbID, args);
        // Answers come through runOnUiThread in JSCallback.runJS, so the main looper must run
        // before the script is read. An answer a module gives later, on another thread or after a
        // delay, is not caught here and needs awaitAnswer.
        shadowOf(Looper.getMainLooper()).idle();
        // If this call evaluated nothing, this is whatever ran last, which may be an older answer.
        return web(webview).getLastEvaluatedJavascript();
    }

    // the page's init of module: the new object's id
    public static int init(WebView webview, String module) {
        String answer = post(webview, module, "init", 0, 1, "[]");
        // init always uses callback 1, so tests number their other calls from 2.
        if (!answer.startsWith("JSCallback.callJS(1,0,"))
            throw new AssertionError(answer);
        // For example, "JSCallback.callJS(1,0,3)" gives 3, after cutting the prefix and the
        // closing parenthesis.
        return Integer.parseInt(answer.substring("JSCallback.callJS(1,0,".length(), answer.length() - 1));
    }

    // the page's answer to cbID, once a thread of the module has given it
    public static String awaitAnswer(final WebView webview, final int cbID) throws Exception {
        // String.valueOf turns a missing script into "null", which never matches. The trailing
        // comma keeps cbID 1 from matching an answer to 10.
        await(() -> String.valueOf(web(webview).getLastEvaluatedJavascript()).startsWith("JSCallback.callJS(" + cbID + ","));
        return web(webview).getLastEvaluatedJavascript();
    }

    // for the SDK's sign-in and work on other threads (the login check, Lottie's loading):
    // run the main looper on until it holds
    public static void await(Callable<Boolean> done) throws Exception {
        // Runs at most 500 rounds of 10 ms real sleep, so other threads can progress, plus 10 ms
        // of looper time, which runs delayed tasks such as the 100 ms sign-in. That comes to about
        // 5 s. If the condition never holds, it returns quietly and the caller's asserts fail
        // instead.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
