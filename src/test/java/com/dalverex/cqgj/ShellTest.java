/*
 * Checks the cqgj shell. Its MainActivity starts like the ysjx one but sends the login check to
 * its own login server, which it logs under tag Main as "chkurl: …". Its SFHelper answers login
 * and logout through the bridge. One failed check is set up so the retry and its toast are covered
 * too.
 */
package com.dalverex.cqgj;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;

import com.airbnb.lottie.LottieAnimationView;
import com.ck.ysjx.Host;

import gameserver.LoginCheckServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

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

    @Test
    public void startChecksOwnServerThenShowsPage() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        final MainActivity activity = controller.get();
        assertTrue(activity.layout.getChildAt(0) instanceof LottieAnimationView);
        assertEquals(0xFF1A237E, ((ColorDrawable) activity.animView.getBackground()).getColor());

        // Set after create and before start, so the first check of this start fails.
        LoginCheckServer.failedChecks = 1;
        controller.start().resume().visible();
        // Waits for both the webview in the layout and the animation, which loads off the main
        // thread.
        Host.await(() -> activity.webview.getParent() == activity.layout && activity.animView.getDuration() > 0);
        assertTrue(checkedAtOwnServer());
        assertTrue(ShadowToast.showedToast("请先登录账号!"));
        assertEquals(Host.INIT_URL, Host.web(activity.webview).getLastLoadedUrl());
        assertEquals(Host.INIT_URL, Host.web(activity.webview).getLastAdditionalHttpHeaders().get("Referer"));
        // Robolectric's WebView loads nothing, so the test reports the finished page itself before
        // the swap is checked.
        Host.web(activity.webview).getWebViewClient().onPageFinished((android.webkit.WebView) activity.webview.getView(), Host.INIT_URL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, activity.layout.getChildCount());
        assertSame(activity.webview, activity.layout.getChildAt(0));
        android.webkit.WebView view = (android.webkit.WebView) activity.webview.getView();
        assertFalse(view.getSettings().getAllowFileAccessFromFileURLs() || view.getSettings().getAllowUniversalAccessFromFileURLs());
        Host.web(activity.webview).getWebViewClient().shouldOverrideUrlLoading(view, "https://elsewhere.example/");
        assertEquals(Uri.parse("https://elsewhere.example/"), shadowOf(activity.getApplication()).getNextStartedActivity().getData());

        int sf = Host.init(activity.webview, "SFHelper");
        // This first answer is read straight from post's return. The login after the logout below
        // needs awaitAnswer.
        assertEquals("JSCallback.callJS(2,0,\"" + Host.PLAYER + "\")", Host.post(activity.webview, "SFHelper", "login", sf, 2, "[\"login\"]"));
        Host.post(activity.webview, "SFHelper", "setLoginListener", sf, 3, "[\"login\"]");
        Host.post(activity.webview, "SFHelper", "logout", sf, 4, "[]");
        assertEquals("JSCallback.callJS(4,0)", Host.web(activity.webview).getLastEvaluatedJavascript());
        // Clears the logs so checkedAtOwnServer sees only the check made for the second login.
        ShadowLog.clear();
        Host.post(activity.webview, "SFHelper", "login", sf, 5, "[\"login\"]");
        assertEquals("JSCallback.callJS(5,0,\"" + Host.PLAYER + "\")", Host.awaitAnswer(activity.webview, 5));
        assertTrue(checkedAtOwnServer());
    }

    static boolean checkedAtOwnServer() {
        // The login check went to the shell's own server if any Main log line starts with that
        // URL.
        return ShadowLog.getLogsForTag("Main").stream().anyMatch(log -> log.msg.startsWith("chkurl: https://login.example/yijie_login?"));
    }
}
