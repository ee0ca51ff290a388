package com.ck.ysjx;

import android.content.Intent;
import android.graphics.Color;

import com.snowfish.cn.ganga.helper.SFOnlineSplashActivity;

/**
 * Shows the SDK splash screen on a white background.
 */
public class SplashActivity extends SFOnlineSplashActivity {
    @Override
    public int getBackgroundColor() {
        return Color.WHITE;
    }

    @Override
    public void onSplashStop() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing here means that pressing back in MainActivity never returns to the splash
        // screen.
        finish();
    }
}
