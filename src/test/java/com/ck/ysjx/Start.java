/*
 * Runs the app's start once under Robolectric and prints what each step shows instead of
 * asserting. It prints the splash colour and what the splash hands over to. Then, for each shell
 * (ysjx opened with the splash's intent, cqgj built directly), it prints the view MainActivity
 * shows when created and after sign-in, and the URL and headers the webview loaded.
 */
package com.ck.ysjx;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

// The start under Robolectric, not a test: mvn -B -q test -Dtest=Start
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host.setUp();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View shown = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        // %08X prints the colour as eight hex digits of ARGB, so white is FFFFFFFF.
        System.out.printf("ysjx SplashActivity shows #%08X%n", ((ColorDrawable) shown.getBackground()).getColor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("ysjx SplashActivity finished: " + splash.isFinishing() + ", opened " + next.getComponent().getClassName());
        // MainActivity is built with the very intent the splash started, as it would be on a
        // device.
        show("ysjx", Robolectric.buildActivity(MainActivity.class, next));
        show("cqgj", Robolectric.buildActivity(com.dalverex.cqgj.MainActivity.class));
    }

    static void show(String shell, ActivityController<? extends Activity> controller) throws Exception {
        // Both shells' MainActivity layouts are looked up by the same id from com.ck.ysjx.R.
        ViewGroup layout = controller.create().get().findViewById(R.id.LinearLayout1);
        System.out.println(shell + " MainActivity created: LinearLayout1 shows " + layout.getChildAt(0).getClass().getName());
        controller.start().resume().visible();
        // If sign-in never completes, await returns after about 5 s. The next lines then print
        // whatever is shown, and the instanceof check skips the URL.
        Host.await(() -> layout.getChildAt(0) instanceof WebView);
        View view = layout.getChildAt(0);
        System.out.println(shell + " MainActivity signed in: LinearLayout1 shows " + view.getClass().getName());
        if (view instanceof WebView)
            System.out.println(shell + " WebView loaded " + Host.web((WebView) view).getLastLoadedUrl()
                    + " with " + Host.web((WebView) view).getLastAdditionalHttpHeaders());
    }
}
