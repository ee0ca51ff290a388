/*
 * Checks the ysjx shell's activities under Robolectric. The splash hands over to MainActivity.
 * MainActivity covers its layout with a Lottie animation until SDK init, login and the login check
 * pass, then loads the game page with a Referer header and swaps the animation for the webview
 * once the page has finished. Further tests cover the retry of each failing step, JavaScript
 * alerts, links that leave the app, the user agent, file access, the back-key dialog, SDK logout,
 * and lifecycle calls reaching SFOnlineHelper. BridgeTest reuses signedIn.
 */
package com.ck.ysjx;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsResult;

import com.airbnb.lottie.LottieAnimationView;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;

import gameserver.LoginCheckServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /**
     * setup drives create, start, resume and visible. Sign-in then goes on asynchronously, so this
     * waits until the webview has replaced the animation in the layout.
     */
    static MainActivity signedIn(ActivityController<MainActivity> controller) throws Exception {
        final MainActivity activity = controller.setup().get();
        Host.await(() -> activity.webview.getParent() == activity.layout);
        return activity;
    }

    @Test
    public void splashOpensMainActivity() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewGroup content = splash.findViewById(android.R.id.content);
        // The splash shows a plain white view.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
        // After 2 s of looper time the splash has started MainActivity and finished itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void startCoversWithAnimationThenShowsPageOfKnownPlayer() throws Exception {
        // The activity is only created, so sign-in has not run and the layout still holds the
        // animation.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        assertTrue(activity.layout.getChildAt(0) instanceof LottieAnimationView);
        assertEquals(0xFF1A237E, ((ColorDrawable) activity.animView.getBackground()).getColor());

        signedIn(controller);
        assertEquals(Host.INIT_URL, Host.web(activity.webview).getLastLoadedUrl());
        // The page is loaded with its own URL as the Referer header.
        assertEquals(Host.INIT_URL, Host.web(activity.webview).getLastAdditionalHttpHeaders().get("Referer"));
        // The animation loads off the main thread, and its duration stays 0 until it has loaded.
        Host.await(() -> activity.animView.getDuration() > 0);
        // Robolectric's WebView loads nothing, so the test reports the page as finished itself.
        // Then 1 s of looper time lets the animation go, leaving only the webview.
        Host.web(activity.webview).getWebViewClient().onPageFinished((android.webkit.WebView) activity.webview.getView(), Host.INIT_URL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, activity.layout.getChildCount());
        assertSame(activity.webview, activity.layout.getChildAt(0));
    }

    @Test
    public void failedInitLoginAndCheckAreTriedAgain() throws Exception {
        // One failure of each step. signedIn still succeeds, so each step is tried again.
        SFOnlineHelper.failedInits = 1;
        SFOnlineHelper.failedLogins = 1;
        LoginCheckServer.failedChecks = 1;
        MainActivity activity = signedIn(Robolectric.buildActivity(MainActivity.class));
        // Three failures give three toasts. The login failure and the check failure share the text
        // "请先登录账号!"; the cqgj test ties that text to a failed check.
        assertEquals(3, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("易接SDK初始化失败"));
        assertTrue(ShadowToast.showedToast("请先登录账号!"));
        assertEquals(Host.INIT_URL, Host.web(activity.webview).getLastLoadedUrl());
    }

    @Test
    public void alertsLinksAndUserAgent() throws Exception {
        MainActivity activity = signedIn(Robolectric.buildActivity(MainActivity.class));
        android.webkit.WebView view = (android.webkit.WebView) activity.webview.getView();
        final boolean[] confirmed = {false};
        // The listener records whether the alert's result was confirmed.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        // onJsAlert returns true and shows the app's own dialog, whose positive button confirms
        // the result.
        assertTrue(Host.web(activity.webview).getWebChromeClient().onJsAlert(view, Host.INIT_URL, "hello", result));
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("提示", shadowOf(alert).getTitle().toString());
        assertEquals("hello", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);

        // A scheme other than http is handed to another app through an ACTION_VIEW intent.
        // Returning true keeps the webview from loading it.
        assertTrue(Host.web(activity.webview).getWebViewClient().shouldOverrideUrlLoading(view, "weixin://pay?id=1"));
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("weixin://pay?id=1"), intent.getData());
        // A page on the game's own host loads in the webview and still carries INIT_URL as its
        // Referer.
        Host.web(activity.webview).getWebViewClient().shouldOverrideUrlLoading(view, "http://game-server.example/next.html");
        assertEquals("http://game-server.example/next.html", Host.web(activity.webview).getLastLoadedUrl());
        assertEquals(Host.INIT_URL, Host.web(activity.webview).getLastAdditionalHttpHeaders().get("Referer"));
        // A page on another host goes out as an intent, and the webview stays on next.html.
        assertTrue(Host.web(activity.webview).getWebViewClient().shouldOverrideUrlLoading(view, "https://elsewhere.example/"));
        assertEquals(Uri.parse("https://elsewhere.example/"), shadowOf(activity.getApplication()).getNextStartedActivity().getData());
        assertEquals("http://game-server.example/next.html", Host.web(activity.webview).getLastLoadedUrl());

        assertTrue(view.getSettings().getUserAgentString().endsWith(" YINENG_ANDROID/1.0"));
        // Neither kind of access from file URLs is allowed.
        assertFalse(view.getSettings().getAllowFileAccessFromFileURLs() || view.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void backKeyAsksBeforeFinishing() throws Exception {
        MainActivity activity = signedIn(Robolectric.buildActivity(MainActivity.class));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("退出", shadowOf(dialog).getTitle().toString());
        assertEquals("是否退出游戏？", shadowOf(dialog).getMessage().toString());
        // The negative button only closes the dialog, and the activity keeps running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sdkLogoutRemovesPage() throws Exception {
        MainActivity activity = signedIn(Robolectric.buildActivity(MainActivity.class));
        // post runs the main looper, so SFOnlineHelper's logout answer has reached the login
        // listener before the layout is checked.
        Host.post(activity.webview, "SFHelper", "logout", Host.init(activity.webview, "SFHelper"), 2, "[]");
        assertEquals(0, activity.layout.getChildCount());
    }

    @Test
    public void lifecycleReachesSdk() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = signedIn(controller);
        // Expected calls, with the activity's class name cut off: setup's resume, then pause and
        // stop, then restart and resume, then pause, stop and destroy. SFOnlineHelper logs no
        // start, and onCreate logs nothing.
        controller.pause().stop().restart().start().resume().pause().stop().destroy();
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SFOnlineHelper"))
            calls.add(item.msg.replace(" " + MainActivity.class.getName(), ""));
        assertEquals("[onResume, onPause, onStop, onRestart, onResume, onPause, onStop, onDestroy]", calls.toString());
        // Destroying the activity also destroys the webview.
        assertTrue(Host.web(activity.webview).wasDestroyCalled());
    }
}
