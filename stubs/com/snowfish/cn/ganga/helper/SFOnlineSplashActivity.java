/*
 * Stand-in for the channel SDK (com.snowfish.cn.ganga), a sign-in and billing service that no registry serves:
 * a splash that fills the screen with getBackgroundColor() for two seconds, then calls onSplashStop().
 */
package com.snowfish.cn.ganga.helper;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public abstract class SFOnlineSplashActivity extends Activity {
    public abstract int getBackgroundColor();

    public abstract void onSplashStop();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View splash = new View(this);
        splash.setBackgroundColor(getBackgroundColor());
        setContentView(splash);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                onSplashStop();
            }
        }, 2000);
    }
}
